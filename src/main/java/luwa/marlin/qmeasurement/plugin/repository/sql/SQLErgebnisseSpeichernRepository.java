/*
 * Inserts and deletes the results rows of a measurement, keyed by abflussmessung_id, over the
 * connection given at construction.
 */
package luwa.marlin.qmeasurement.plugin.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import luwa.marlin.qmeasurement.domain.abflussmessung.AbflussmessungErgebnisse;

/**
 * Stores and removes the results of a discharge measurement.
 */
public class SQLErgebnisseSpeichernRepository {
	private final Connection db;

	public SQLErgebnisseSpeichernRepository(Connection db) {
		this.db = db;
	}

	/**
	 * Inserts without looking for an existing row of the same measurement.
	 */
	public void speichereErgebnisse(long abflussmessungId, AbflussmessungErgebnisse ergebnisse) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement(
				"INSERT INTO abflussmessung_ergebnisse (abflussmessung_id, abfluss, wasserstand) VALUES (?, ?, ?)")) {
			stmt.setLong(1, abflussmessungId);
			stmt.setDouble(2, ergebnisse.abfluss());
			stmt.setDouble(3, ergebnisse.wasserstand());
			stmt.executeUpdate();
		}
	}

	/**
	 * Removes every results row of the measurement; an id with none affects no rows.
	 */
	public void löscheErgebnisse(long abflussmessungId) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement("DELETE FROM abflussmessung_ergebnisse WHERE abflussmessung_id = ?")) {
			stmt.setLong(1, abflussmessungId);
			stmt.executeUpdate();
		}
	}
}
