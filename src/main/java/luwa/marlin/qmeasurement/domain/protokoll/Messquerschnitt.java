package luwa.marlin.qmeasurement.domain.protokoll;

/**
 * The cross-section of the station at which a measurement was taken.
 */
public record Messquerschnitt(String bezeichnung) {
}
