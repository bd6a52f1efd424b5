/*
 * Clears the target station's rows and copies the source station's rows into it, all on the
 * caller's connection. Plain SQL statements run first: the deletes, then the time-series copies,
 * then the untimed copies. After them, the Kopierer helpers copy four further data groups. Each
 * statement and helper has its own try block, so a failure is only logged and the next step still
 * runs.
 */
package luwa.marlin.dockside.testpegel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import luwa.marlin.dockside.copy.Kopierer;
import luwa.marlin.dockside.copy.SQL;
import luwa.marlin.logging.Logger;
import luwa.marlin.sql.SqlHelpers;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CopyToTestStation {

	/**
	 * Fixed instant of 2000-01-01 00:00 at UTC+1, bound as the third parameter of every
	 * time-series copy statement.
	 */
	private static final DateTime startDate = new DateTime(2000, 1, 1, 0, 0, 0, 0,
			DateTimeZone.forOffsetHours(1));

	public static void copy(Connection con, CopyRequest copyRequest) throws SQLException {
		Logger.log().info(
				"Kopiere von Messstelle " + copyRequest.source() + " nach " + copyRequest.target());
		SQL sql = new SQL();
		for (String s : sql.deleteStatements()) {
			Logger.log().info("SQL: " + s);
			// Each delete statement takes only the target station number, as parameter 1.
			try (PreparedStatement deleteValue = con.prepareStatement(s)) {
				deleteValue.setInt(1, copyRequest.target());
				deleteValue.execute();
			} catch (Exception e) {
				Logger.log().error(e);
			}
		}
		for (String s : sql.deleteStammdatenStatements()) {
			Logger.log().info("SQL: " + s);
			try (PreparedStatement deleteValue = con.prepareStatement(s)) {
				deleteValue.setInt(1, copyRequest.target());
				deleteValue.execute();
			} catch (Exception e) {
				Logger.log().error(e);
			}
		}
		// Chooses the dialect variant of the copy statements and is passed on to
		// kopiereStammdaten.
		boolean isOracle = SqlHelpers.istOracleDatenbank(con);
		for (String s : sql.copyStatementsZeitreihen(isOracle)) {
			Logger.log().info("SQL: " + s);
			try (PreparedStatement insertValue = con.prepareStatement(s)) {
				insertValue.setInt(1, copyRequest.target());
				insertValue.setInt(2, copyRequest.source());
				// The GMT+1 calendar matches startDate's offset, so the driver writes 2000-01-01
				// 00:00 whatever the JVM's default zone is.
				insertValue.setTimestamp(3, new Timestamp(startDate.toDate().getTime()),
						Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00")));
				insertValue.execute();
			} catch (Exception e) {
				Logger.log().error(e);
			}
		}
		// The same target-then-source binding as above, without a timestamp parameter.
		for (String s : sql.copyStatementsOhneZeit(isOracle)) {
			Logger.log().info("SQL: " + s);
			try (PreparedStatement insertValue = con.prepareStatement(s)) {
				insertValue.setInt(1, copyRequest.target());
				insertValue.setInt(2, copyRequest.source());
				insertValue.execute();
			} catch (Exception e) {
				Logger.log().error(e);
			}
		}
		try {
			Logger.log().info("Kopiere Abflussmessungen");
			// Every Kopierer call takes the target before the source, the same order as the
			// statement parameters.
			Kopierer.kopiereAbflussmessungen(con, copyRequest.target(), copyRequest.source());
		} catch (Exception e) {
			Logger.log().error("Fehler beim Kopieren der Abflussmessungen: " + e.getMessage());
		}
		try {
			Logger.log().info("Kopiere Stammdaten");
			Kopierer.kopiereStammdaten(con, copyRequest.target(), copyRequest.source(), isOracle);
		} catch (Exception e) {
			Logger.log().error("Fehler beim Kopieren der Stammdaten: " + e.getMessage());
		}
		try {
			Logger.log().info("Kopiere Ganglinien");
			Kopierer.kopiereGanglinien(con, copyRequest.target(), copyRequest.source());
		} catch (Exception e) {
			Logger.log().error("Fehler beim Kopieren der Ganglinien: " + e.getMessage());
		}
		try {
			Logger.log().info("Kopiere Abflusskurven");
			Kopierer.kopiereAbflusskurven(con, copyRequest.target(), copyRequest.source());
		} catch (Exception e) {
			Logger.log().error("Fehler beim Kopieren der Abflusskurven: " + e.getMessage());
		}
	}

}
