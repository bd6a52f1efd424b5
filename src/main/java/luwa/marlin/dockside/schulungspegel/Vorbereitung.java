/*
 * Resets the training stations and training accounts to a known state. zurücksetzen first deletes
 * the settings and saved filters of users whose name starts with "schulung". Then, for each of
 * eight template stations, it overwrites the twenty station numbers above that template with the
 * template's data. For each target station, setzeMesstelleZurück runs the SQL delete lists, then
 * the copy lists with a cutoff of 2015-01-01 00:00 in TimeZone.timeZoneMEZ, then four Kopierer
 * steps. An SQLException from a plain delete or copy statement ends the whole run, while failures
 * in the master-data deletes and the Kopierer steps are only logged.
 */
package luwa.marlin.dockside.schulungspegel;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.sql.DataSource;

import luwa.marlin.dockside.copy.Kopierer;
import luwa.marlin.dockside.copy.SQL;
import luwa.marlin.logging.Logger;
import luwa.marlin.sql.SqlHelpers;
import luwa.marlin.time.TimeZone;

public class Vorbereitung {
	private final DataSource dataSource;

	public Vorbereitung(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Accounts are reset before stations, so an exception in the account step leaves every station
	 * untouched.
	 */
	public void zurücksetzen() throws SQLException {
		log("Anfrage zum Zurücksetzen der Schulungspegel und Schulungsaccounts");
		accountsZurücksetzen();
		pegelZurücksetzen();
	}

	private void accountsZurücksetzen() throws SQLException {

		log("Setzte Schulungsaccounts zurück ...");

		// The three deletes share one connection. LIKE 'schulung%' matches any username that
		// begins with that text, including exactly "schulung".
		try (var connection = dataSource.getConnection()) {
			executeSQL(connection,
					"DELETE FROM settings WHERE user_id IN (SELECT id FROM ohyd.users WHERE username LIKE 'schulung%')");
			executeSQL(connection,
					"DELETE FROM station_settings WHERE user_id IN (SELECT id FROM ohyd.users WHERE username LIKE 'schulung%')");
			executeSQL(connection,
					"DELETE FROM ohyd.saved_filters WHERE user_id IN (SELECT id FROM ohyd.users WHERE username LIKE 'schulung%')");
		}
	}

	private void pegelZurücksetzen() throws SQLException {
		log("Setzte Schulungspegel zurück ...");

		// Each call copies one template into the twenty numbers above it; for example, 9800100 is
		// copied into 9800101 to 9800120. An exception here skips the remaining ranges.
		ausVorlageKopieren(9800000, 9800001, 9800020);
		ausVorlageKopieren(9800100, 9800101, 9800120);
		ausVorlageKopieren(9800200, 9800201, 9800220);
		ausVorlageKopieren(9800300, 9800301, 9800320);
		ausVorlageKopieren(9800400, 9800401, 9800420);
		ausVorlageKopieren(9800500, 9800501, 9800520);
		ausVorlageKopieren(9800600, 9800601, 9800620);
		ausVorlageKopieren(9800700, 9800701, 9800720);

		log("Fertig! Alle Schulungspegel sind nun zurückgesetzt.");
	}

	public void ausVorlageKopieren(long messstellenNummerVorlage,
								   long mstnrZielVon,
								   long mstnrZielBis) throws SQLException {
		log("Kopiere von Vorlage-Messstelle " + messstellenNummerVorlage + " zu den Messtellen " + mstnrZielVon + "..." + mstnrZielBis);

		// Without this check, LongStream.rangeClosed would be empty and the call would silently do
		// nothing.
		if (mstnrZielVon > mstnrZielBis) {
			throw new RuntimeException("'mstnrZielVon' darf nicht größer als 'mstnrZielBis' sein");
		}
		// Each target is cleared before the copy, so a template inside the range would lose its
		// own rows, and every later target would copy from an empty station.
		if (mstnrZielVon <= messstellenNummerVorlage && messstellenNummerVorlage <= mstnrZielBis) {
			throw new RuntimeException("'messstellenNummerVorlage' darf nicht im Bereich 'mstnrZielVon'...'mstnrZielBis' liegen");
		}

		var anfangsdatum = LocalDateTime
				.parse("2015-01-01T00:00:00")
				.atZone(TimeZone.timeZoneMEZ);
		var sql = new SQL();
		var messstellenNummernZiel = LongStream.rangeClosed(mstnrZielVon, mstnrZielBis)
				.boxed()
				.collect(Collectors.toList());

		// A single connection is reused for all targets in the range.
		try (var connection = dataSource.getConnection()) {
			for (Long messtellenNummerZiel : messstellenNummernZiel) {
				setzeMesstelleZurück(messstellenNummerVorlage, messtellenNummerZiel, anfangsdatum, connection, sql);
			}
		}

		log("Mit Kopiervorgängen von Vorlage-Messstelle " + messstellenNummerVorlage + " zu den Messtellen " + mstnrZielVon + "..." + mstnrZielBis + " fertig.");
	}

	private static void setzeMesstelleZurück(
			long messstellenNummerVorlage,
			long messtellenNummerZiel,
			ZonedDateTime anfangsdatum,
			Connection connection,
			SQL sql) throws SQLException {
		log("Kopiere von Vorlage-Messstelle " + messstellenNummerVorlage + " nach Messtelle " + messtellenNummerZiel);

		// C) Abarbeitung der SQL statements...
		for (var statement : sql.deleteStatements()) {
			logStatement(statement);

			try (var deleteValue = connection.prepareStatement(statement)) {
				// Every delete statement has exactly one placeholder, the target number.
				deleteValue.setLong(1, messtellenNummerZiel);
				deleteValue.execute();
			}
		}

		// Stammdaten rauslöschen
		for (var statement : sql.deleteStammdatenStatements()) {
			log("SQL: " + statement);
			try (var deleteValue = connection.prepareStatement(statement)) {
				deleteValue.setLong(1, messtellenNummerZiel);
				deleteValue.execute();
			} catch (Exception e) {
				// Any failure is logged, and the next master-data delete still runs. In the loop
				// above, by contrast, an SQLException ends the whole reset.
				log(e.getMessage());
			}
		}

		// D) Neue Daten kopieren
		// die copy statements benötigen 'isOracle'
		var isOracle = SqlHelpers.istOracleDatenbank(connection);

		// The placeholders are bound as 1 = target, 2 = template and 3 = the 2015 cutoff, which is
		// set through SqlHelpers.setDateTime.
		for (var statement : sql.copyStatementsZeitreihen(isOracle)) {
			logStatement(statement);
			try (var insertValue = connection.prepareStatement(statement)) {
				insertValue.setLong(1, messtellenNummerZiel);
				insertValue.setLong(2, messstellenNummerVorlage);
				SqlHelpers.setDateTime(insertValue, 3, anfangsdatum);
				insertValue.execute();
			}
		}
		for (var statement : sql.copyStatementsOhneZeit(isOracle)) {
			logStatement(statement);
			try (var insertValue = connection.prepareStatement(statement)) {
				insertValue.setLong(1, messtellenNummerZiel);
				insertValue.setLong(2, messstellenNummerVorlage);
				insertValue.execute();
			}
		}

		// D2. Zeitreihen-freie Daten kopieren (also solche, wo das Kopieren nicht durch eine Zeitgrenze limitiert wird)

		// Abflussmessungen
		try {
			log("Kopiere Abflussmessungen");
			// Each Kopierer step has its own try block, so a failure is logged with its message
			// and the following steps still run, even if the target was only partly copied.
			Kopierer.kopiereAbflussmessungen(connection, messtellenNummerZiel, messstellenNummerVorlage);
		} catch (Exception e) {
			log("Fehler beim Kopieren der Abflussmessungen: " + e.getMessage());
		}

		// Stammdaten
		try {
			log("Kopiere Stammdaten");
			Kopierer.kopiereStammdaten(connection, messtellenNummerZiel, messstellenNummerVorlage, isOracle);
		} catch (Exception e) {
			log("Fehler beim Kopieren der Stammdaten: " + e.getMessage());
		}

		// D3. Ganglinie kopieren
		try {
			log("Kopiere Ganglinien");
			Kopierer.kopiereGanglinien(connection, messtellenNummerZiel, messstellenNummerVorlage);
		} catch (Exception e) {
			log("Fehler beim Kopieren der Ganglinien: " + e.getMessage());
		}

		// D3. Abflusskurven kopieren
		try {
			log("Kopiere Abflusskurven");
			Kopierer.kopiereAbflusskurven(connection, messtellenNummerZiel, messstellenNummerVorlage);
		} catch (Exception e) {
			log("Fehler beim Kopieren der Abflusskurven: " + e.getMessage());
		}

		log("Kopiervorgang von Vorlage-Messstelle " + messstellenNummerVorlage + " nach Messtelle " + messtellenNummerZiel + " fertig.");
	}

	/**
	 * Runs SQL with no parameters bound, so it fits only fixed statement text such as the account
	 * deletes.
	 */
	private static void executeSQL(Connection connection,
								   String sql) throws SQLException {
		try (var stmt = connection.prepareStatement(sql)) {
			stmt.execute();
		}
	}

	private static void log(String text) {
		Logger.log().info(text);
	}

	/**
	 * Indents the statement under the station's log line, whereas the master-data loop logs with
	 * an "SQL: " prefix instead.
	 */
	private static void logStatement(String statement) {
		log("  " + statement);
	}
}
