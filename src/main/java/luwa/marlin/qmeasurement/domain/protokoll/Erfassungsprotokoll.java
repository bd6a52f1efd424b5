/*
 * Holds the recording protocol of one discharge measurement, and can build a protocol for another
 * measurement, station and time span.
 */
package luwa.marlin.qmeasurement.domain.protokoll;

import java.time.ZonedDateTime;
import java.util.Optional;

import luwa.marlin.qmeasurement.domain.messstelle.MessstellenVerweis;

/**
 * The recording protocol of one discharge measurement.
 */
public record Erfassungsprotokoll(long abflussmessungId, Messstelle messstelle, Kopfinformationen kopfinformationen) {

	/**
	 * Uses none of this protocol's values; every field of the result comes from the arguments.
	 */
	public Erfassungsprotokoll kopieMit(long abflussmessungId,
			MessstellenVerweis messstellenVerweis,
			ZonedDateTime zeitpunktMessbeginn,
			ZonedDateTime zeitpunktMessende,
			Optional<Messquerschnitt> messquerschnitt) {
		return new Erfassungsprotokoll(abflussmessungId,
				new Messstelle(messstellenVerweis, messquerschnitt),
				new Kopfinformationen(zeitpunktMessbeginn, zeitpunktMessende));
	}
}
