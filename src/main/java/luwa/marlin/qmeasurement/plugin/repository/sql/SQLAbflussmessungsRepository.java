/*
 * Reads discharge measurements and protocols back from the tables the save repository writes. The
 * measurement query joins the optional results in one pass and then, for each row, runs a second
 * query for the verticals. A station with n measurements therefore costs n + 1 queries over the
 * one connection. The protocol lookup reads at most one row.
 */
package luwa.marlin.qmeasurement.plugin.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import luwa.marlin.qmeasurement.domain.abflussmessung.Abflussmessung;
import luwa.marlin.qmeasurement.domain.abflussmessung.AbflussmessungErgebnisse;
import luwa.marlin.qmeasurement.domain.abflussmessung.Lotrechte;
import luwa.marlin.qmeasurement.domain.messstelle.MessstellenVerweis;
import luwa.marlin.qmeasurement.domain.protokoll.Erfassungsprotokoll;
import luwa.marlin.qmeasurement.domain.protokoll.Kopfinformationen;
import luwa.marlin.qmeasurement.domain.protokoll.Messquerschnitt;
import luwa.marlin.qmeasurement.domain.protokoll.Messstelle;
import luwa.marlin.sql.SqlHelpers;

/**
 * Loads discharge measurements and their recording protocols.
 */
public class SQLAbflussmessungsRepository {
	private final Connection db;

	public SQLAbflussmessungsRepository(Connection db) {
		this.db = db;
	}

	/**
	 * All measurements of the station in time order, each with its verticals and, where it has
	 * them, its results.
	 */
	public List<Abflussmessung> abflussmessungenFürMessstelleMitLotrechten(MessstellenVerweis messstelle) throws SQLException {
		List<Abflussmessung> abflussmessungen = new ArrayList<>();
		// LEFT JOIN keeps measurements without results. Ordering by id after time gives
		// measurements with the same time a fixed order.
		try (PreparedStatement stmt = db.prepareStatement(
				"SELECT m.id, m.messzeitpunkt, e.abflussmessung_id AS ergebnisse_id, e.abfluss, e.wasserstand "
						+ "FROM abflussmessung m LEFT JOIN abflussmessung_ergebnisse e ON e.abflussmessung_id = m.id "
						+ "WHERE m.messtellen_nr = ? ORDER BY m.messzeitpunkt, m.id")) {
			stmt.setLong(1, messstelle.messstellenNummer());
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					long id = rs.getLong("id");
					// Results are detected by the joined key, not by abfluss, because getDouble
					// returns 0 for SQL NULL and a real discharge may be 0.
					Optional<AbflussmessungErgebnisse> ergebnisse = rs.getObject("ergebnisse_id") == null
							? Optional.empty()
							: Optional.of(new AbflussmessungErgebnisse(rs.getDouble("abfluss"), rs.getDouble("wasserstand")));
					// lotrechten(id) runs a nested query on the same connection while this result
					// set is still open.
					abflussmessungen.add(new Abflussmessung(Optional.of(id), messstelle,
							SqlHelpers.getDateTime(rs, "messzeitpunkt"), lotrechten(id), ergebnisse));
				}
			}
		}
		return abflussmessungen;
	}

	private List<Lotrechte> lotrechten(long abflussmessungId) throws SQLException {
		List<Lotrechte> lotrechten = new ArrayList<>();
		try (PreparedStatement stmt = db.prepareStatement(
				"SELECT position, tiefe, geschwindigkeit FROM abflussmessung_lotrechte WHERE abflussmessung_id = ? ORDER BY position")) {
			stmt.setLong(1, abflussmessungId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					lotrechten.add(new Lotrechte(rs.getDouble("position"), rs.getDouble("tiefe"), rs.getDouble("geschwindigkeit")));
				}
			}
		}
		return lotrechten;
	}

	/** Empty where the measurement has no protocol. */
	public Optional<Erfassungsprotokoll> erfassungsprotokollFürAbflussmessung(long abflussmessungId) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement(
				"SELECT messtellen_nr, messquerschnitt, messbeginn, messende FROM erfassungsprotokoll WHERE abflussmessung_id = ?")) {
			stmt.setLong(1, abflussmessungId);
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first row is read; any further protocol rows for the same measurement
				// are ignored.
				if (!rs.next()) {
					return Optional.empty();
				}
				// A NULL cross-section becomes Optional.empty(), and the station is always taken
				// as one of the main database.
				Messstelle messstelle = new Messstelle(MessstellenVerweis.inHauptDatenbank(rs.getLong("messtellen_nr")),
						Optional.ofNullable(rs.getString("messquerschnitt")).map(Messquerschnitt::new));
				return Optional.of(new Erfassungsprotokoll(abflussmessungId, messstelle,
						new Kopfinformationen(SqlHelpers.getDateTime(rs, "messbeginn"), SqlHelpers.getDateTime(rs, "messende"))));
			}
		}
	}
}
