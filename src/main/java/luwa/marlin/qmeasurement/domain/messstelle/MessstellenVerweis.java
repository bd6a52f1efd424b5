package luwa.marlin.qmeasurement.domain.messstelle;

/**
 * Points at a station by its number.
 */
public record MessstellenVerweis(long messstellenNummer) {

	/** A station of the main database, the one the measurements are stored in. */
	public static MessstellenVerweis inHauptDatenbank(long messstellenNummer) {
		// This builds the same reference as the constructor; the name only states which database
		// the number refers to.
		return new MessstellenVerweis(messstellenNummer);
	}
}
