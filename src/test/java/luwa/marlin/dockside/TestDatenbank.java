/*
 * Drops and recreates the database dockside_test through an admin connection and loads /schema.sql
 * into it. Every later helper call opens and closes its own connection, so each statement commits
 * on its own under JDBC's default auto-commit.
 */
package luwa.marlin.dockside;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * A fresh database dockside_test on the local PostgreSQL server, made from the shipped schema.
 */
class TestDatenbank {
	final PGSimpleDataSource dataSource = new PGSimpleDataSource();

	TestDatenbank() throws Exception {
		// The admin connection uses the URL's own database; dockside_test is selected only after
		// it has been recreated.
		dataSource.setURL(System.getenv().getOrDefault("DOCKSIDE_TEST_DB_URL", "jdbc:postgresql://localhost/postgres?user=postgres"));
		try (Connection admin = dataSource.getConnection(); Statement stmt = admin.createStatement()) {
			// "with (force)" ends sessions still connected from an earlier test, so the drop does
			// not fail on them.
			stmt.execute("drop database if exists dockside_test with (force)");
			stmt.execute("create database dockside_test");
		}
		dataSource.setDatabaseName("dockside_test");
		try (InputStream schema = getClass().getResourceAsStream("/schema.sql");
				Connection connection = dataSource.getConnection();
				Statement stmt = connection.createStatement()) {
			// The whole schema file is sent in one execute call as a string of several statements.
			stmt.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static LocalDateTime zeit(String text) {
		// "2000-01-01 00:00" becomes 2000-01-01T00:00, bound without a zone to match the wall time
		// in the columns.
		return LocalDateTime.parse(text.replace(' ', 'T'));
	}

	void sql(String sql, Object... werte) throws SQLException {
		try (Connection connection = dataSource.getConnection(); PreparedStatement stmt = vorbereiten(connection, sql, werte)) {
			stmt.execute();
		}
	}

	long wert(String sql, Object... werte) throws SQLException {
		// Parses the first column of the first row, such as a count; an empty result throws
		// IndexOutOfBoundsException.
		return Long.parseLong(zeilen(sql, werte).get(0));
	}

	/** Each row as its columns joined by '|'. */
	List<String> zeilen(String sql, Object... werte) throws SQLException {
		List<String> zeilen = new ArrayList<>();
		try (Connection connection = dataSource.getConnection();
				PreparedStatement stmt = vorbereiten(connection, sql, werte);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				List<String> spalten = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// String.valueOf turns SQL NULL into "null", which several expected strings
					// rely on.
					spalten.add(String.valueOf(rs.getObject(i)));
				}
				zeilen.add(String.join("|", spalten));
			}
		}
		return zeilen;
	}

	private static PreparedStatement vorbereiten(Connection connection, String sql, Object... werte) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		for (int i = 0; i < werte.length; i++) {
			// JDBC parameters are 1-based, so value i is bound at i + 1.
			stmt.setObject(i + 1, werte[i]);
		}
		return stmt;
	}
}
