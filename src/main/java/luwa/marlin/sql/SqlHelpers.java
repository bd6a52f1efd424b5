/*
 * Static JDBC helpers: a check for the database product, and conversion of ZonedDateTime to and
 * from the zone-less MEZ wall time held in the columns.
 */
package luwa.marlin.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import luwa.marlin.time.TimeZone;

/**
 * Times are stored as MEZ wall time in columns without a zone.
 */
public class SqlHelpers {

	public static boolean istOracleDatenbank(Connection connection) throws SQLException {
		// Compares case-insensitively against the product name the driver reports, so "Oracle"
		// matches and "PostgreSQL" does not.
		return connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");
	}

	public static void setDateTime(PreparedStatement statement, int index, ZonedDateTime dateTime) throws SQLException {
		// The instant is converted first, so 2020-06-01T12:00+02:00 is stored as 2020-06-01T11:00.
		statement.setObject(index, dateTime.withZoneSameInstant(TimeZone.timeZoneMEZ).toLocalDateTime());
	}

	/** Returns null for SQL NULL. */
	public static ZonedDateTime getDateTime(ResultSet resultSet, String column) throws SQLException {
		LocalDateTime dateTime = resultSet.getObject(column, LocalDateTime.class);
		// Read values always come back with offset +01:00, whatever zone they were written from.
		return dateTime == null ? null : dateTime.atZone(TimeZone.timeZoneMEZ);
	}
}
