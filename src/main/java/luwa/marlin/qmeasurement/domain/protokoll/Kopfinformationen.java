package luwa.marlin.qmeasurement.domain.protokoll;

import java.time.ZonedDateTime;

/**
 * The header of a recording protocol.
 */
public record Kopfinformationen(ZonedDateTime zeitpunktMessbeginn, ZonedDateTime zeitpunktMessende) {
}
