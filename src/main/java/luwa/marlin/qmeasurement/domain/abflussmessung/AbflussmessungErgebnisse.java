package luwa.marlin.qmeasurement.domain.abflussmessung;

/**
 * What a discharge measurement found: the discharge Q and the water level W at the time.
 */
public record AbflussmessungErgebnisse(double abfluss, double wasserstand) {
}
