package luwa.marlin.qmeasurement.domain.abflussmessung;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import luwa.marlin.qmeasurement.domain.messstelle.MessstellenVerweis;

/**
 * A discharge measurement at a station with its verticals. The id is empty until it is saved, and
 * the results are empty until it is evaluated.
 */
public record Abflussmessung(Optional<Long> id,
		MessstellenVerweis messstellenVerweis,
		ZonedDateTime messzeitpunkt,
		List<Lotrechte> lotrechten,
		Optional<AbflussmessungErgebnisse> ergebnisse) {

	/** The same verticals for another station and time, not yet saved and without results. */
	public Abflussmessung kopieMit(MessstellenVerweis messstellenVerweis, ZonedDateTime messzeitpunkt) {
		// Dropping the id and results makes saving insert a new row and keeps one station's
		// results off another; the list of verticals is the same object as here.
		return new Abflussmessung(Optional.empty(), messstellenVerweis, messzeitpunkt, lotrechten, Optional.empty());
	}

	public Abflussmessung mitErgebnissen(AbflussmessungErgebnisse ergebnisse) {
		return new Abflussmessung(id, messstellenVerweis, messzeitpunkt, lotrechten, Optional.of(ergebnisse));
	}
}
