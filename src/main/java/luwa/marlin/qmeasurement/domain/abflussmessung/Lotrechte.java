package luwa.marlin.qmeasurement.domain.abflussmessung;

/**
 * A vertical of a discharge measurement: its position across the section and the depth and mean
 * velocity measured there.
 */
public record Lotrechte(double position, double tiefe, double geschwindigkeit) {
}
