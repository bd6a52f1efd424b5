package luwa.marlin.time;

import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * A fixed offset means every stored wall time maps to exactly one instant.
 */
public class TimeZone {
	/** MEZ all year round (UTC+1, no summer time): the zone in which times are stored. */
	public static final ZoneId timeZoneMEZ = ZoneOffset.ofHours(1);
}
