/*
 * Writes a discharge measurement over the given connection. The measurement row goes first so its
 * generated id can key one row per vertical and, if present, the results row written through the
 * results repository. Deletion runs the other way, removing children before the measurement row.
 * The protocol is stored by a separate call, which needs the measurement id and so comes after
 * saving. No method here commits or opens a transaction, so commit behaviour is that of the
 * connection passed in.
 */
package luwa.marlin.qmeasurement.plugin.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import luwa.marlin.qmeasurement.domain.abflussmessung.Abflussmessung;
import luwa.marlin.qmeasurement.domain.abflussmessung.Lotrechte;
import luwa.marlin.qmeasurement.domain.protokoll.Erfassungsprotokoll;
import luwa.marlin.qmeasurement.domain.protokoll.Messquerschnitt;
import luwa.marlin.sql.SqlHelpers;

/**
 * Stores and removes discharge measurements with their verticals, results and recording protocol.
 */
public class SQLAbflussmessungSpeichernRepository {
	private final Connection db;
	private final SQLErgebnisseSpeichernRepository ergebnisseRepository;

	public SQLAbflussmessungSpeichernRepository(Connection db, SQLErgebnisseSpeichernRepository ergebnisseRepository) {
		this.db = db;
		this.ergebnisseRepository = ergebnisseRepository;
	}

	/**
	 * Inserts the measurement as a new row, whatever its id, and returns the new id.
	 */
	public long speichereAbflussmessung(Abflussmessung abflussmessung) throws SQLException {
		long id;
		// The key column name "id" makes the driver return the generated id. The measurement's own
		// optional id is ignored, so saving an already saved measurement inserts a second row.
		try (PreparedStatement stmt = db.prepareStatement(
				"INSERT INTO abflussmessung (messtellen_nr, messzeitpunkt) VALUES (?, ?)", new String[] { "id" })) {
			stmt.setLong(1, abflussmessung.messstellenVerweis().messstellenNummer());
			SqlHelpers.setDateTime(stmt, 2, abflussmessung.messzeitpunkt());
			stmt.executeUpdate();
			try (ResultSet keys = stmt.getGeneratedKeys()) {
				// The single insert yields one key row, and the new id is read from its first
				// column.
				keys.next();
				id = keys.getLong(1);
			}
		}
		// One insert per vertical, in list order. An empty list stores the measurement with no
		// verticals.
		for (Lotrechte lotrechte : abflussmessung.lotrechten()) {
			try (PreparedStatement stmt = db.prepareStatement(
					"INSERT INTO abflussmessung_lotrechte (abflussmessung_id, position, tiefe, geschwindigkeit) VALUES (?, ?, ?, ?)")) {
				stmt.setLong(1, id);
				stmt.setDouble(2, lotrechte.position());
				stmt.setDouble(3, lotrechte.tiefe());
				stmt.setDouble(4, lotrechte.geschwindigkeit());
				stmt.executeUpdate();
			}
		}
		// A measurement without results leaves abflussmessung_ergebnisse untouched.
		if (abflussmessung.ergebnisse().isPresent()) {
			ergebnisseRepository.speichereErgebnisse(id, abflussmessung.ergebnisse().get());
		}
		return id;
	}

	public void löscheAbflussmessung(long abflussmessungId) throws SQLException {
		// Results, protocol and verticals go before the measurement row, so no row keyed by this
		// abflussmessung_id outlives it. An id that does not exist just affects no rows.
		ergebnisseRepository.löscheErgebnisse(abflussmessungId);
		for (String table : new String[] { "erfassungsprotokoll", "abflussmessung_lotrechte" }) {
			// The table name comes only from the fixed array above, and the id is bound as a
			// parameter.
			try (PreparedStatement stmt = db.prepareStatement("DELETE FROM " + table + " WHERE abflussmessung_id = ?")) {
				stmt.setLong(1, abflussmessungId);
				stmt.executeUpdate();
			}
		}
		try (PreparedStatement stmt = db.prepareStatement("DELETE FROM abflussmessung WHERE id = ?")) {
			stmt.setLong(1, abflussmessungId);
			stmt.executeUpdate();
		}
	}

	public void speichereErfassungsprotokoll(Erfassungsprotokoll protokoll) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement(
				"INSERT INTO erfassungsprotokoll (abflussmessung_id, messtellen_nr, messquerschnitt, messbeginn, messende) VALUES (?, ?, ?, ?, ?)")) {
			stmt.setLong(1, protokoll.abflussmessungId());
			stmt.setLong(2, protokoll.messstelle().messstellenVerweis().messstellenNummer());
			// A missing cross-section is stored as SQL NULL; both times go in as MEZ wall time.
			stmt.setString(3, protokoll.messstelle().messquerschnitt().map(Messquerschnitt::bezeichnung).orElse(null));
			SqlHelpers.setDateTime(stmt, 4, protokoll.kopfinformationen().zeitpunktMessbeginn());
			SqlHelpers.setDateTime(stmt, 5, protokoll.kopfinformationen().zeitpunktMessende());
			stmt.executeUpdate();
		}
	}
}
