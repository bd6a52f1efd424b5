/*
 * Runs the reset and template jobs through Main.run on a fresh database and checks what they
 * leave. The reset test expects settings of every user but admin to be gone, and template data
 * copied onto training stations while a station outside the checked ones keeps its own data. The
 * template test checks an inclusive range copy, and that wrong ranges throw and change nothing.
 */
package luwa.marlin.dockside;

import static luwa.marlin.dockside.TestDatenbank.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reset of the training accounts and stations, and the template copy, as the start runs them.
 */
class VorbereitungTest {
	private TestDatenbank db;

	@BeforeEach
	void neueDatenbank() throws Exception {
		db = new TestDatenbank();
	}

	/** Two rows of w at the station: one just before the template start time, one at it. */
	private void vorlage(long messstelle) throws Exception {
		// Only the second row is expected in copies, so template data counts from 2015-01-01
		// 00:00.
		db.sql("insert into w values (?, ?, 1), (?, ?, 2)", messstelle, zeit("2014-12-31 23:59"), messstelle, zeit("2015-01-01 00:00"));
	}

	private List<String> w(long messstelle) throws Exception {
		return db.zeilen("select zeit, w from w where messtellen_nr = ? order by zeit", messstelle);
	}

	@Test
	void setztSchulungsaccountsUndSchulungspegelZurück() throws Exception {
		// Each of the three users gets a row in every settings table; only the admin's should
		// survive.
		db.sql("insert into ohyd.users (username) values ('schulung01'), ('admin'), ('schulung02')");
		for (String tabelle : new String[] { "settings", "station_settings", "ohyd.saved_filters" }) {
			db.sql("insert into " + tabelle + " (user_id) select id from ohyd.users");
		}
		vorlage(9800000);
		vorlage(9800700);
		// 9800001 has its own row that the reset must replace, while 9800021 must keep its own.
		db.sql("insert into w values (9800001, ?, 5), (9800021, ?, 5)", zeit("2016-01-01 00:00"), zeit("2016-01-01 00:00"));

		assertTrue(Main.run(db.dataSource, new String[] { "reset" }));

		for (String tabelle : new String[] { "settings", "station_settings", "ohyd.saved_filters" }) {
			assertEquals(List.of("admin"), db.zeilen("select username from " + tabelle + " s join ohyd.users u on u.id = s.user_id"));
		}
		List<String> kopie = List.of("2015-01-01 00:00:00.0|2.0");
		// The first and last station of each of the two target ranges must hold exactly the copied
		// row.
		for (long ziel : new long[] { 9800001, 9800020, 9800701, 9800720 }) {
			assertEquals(kopie, w(ziel));
		}
		assertEquals(List.of("2016-01-01 00:00:00.0|5.0"), w(9800021));
	}

	@Test
	void kopiertEineVorlageAufEinenBereichUndWeistFalscheBereicheAb() throws Exception {
		vorlage(500);

		assertTrue(Main.run(db.dataSource, new String[] { "template", "500", "501", "503" }));

		String kopien = "select messtellen_nr, count(*) from w where messtellen_nr <> 500 group by 1 order by 1";
		// Range 501 to 503 is inclusive: three targets with one row each.
		assertEquals(List.of("501|1", "502|1", "503|1"), db.zeilen(kopien));
		// A reversed range throws, and so does a range that contains the template station 502
		// itself.
		assertThrows(RuntimeException.class, () -> Main.run(db.dataSource, new String[] { "template", "500", "503", "501" }));
		assertThrows(RuntimeException.class, () -> Main.run(db.dataSource, new String[] { "template", "502", "501", "503" }));
		// The failed calls left the earlier copies as they were.
		assertEquals(List.of("501|1", "502|1", "503|1"), db.zeilen(kopien));
		// Too few arguments is not an exception: run returns false.
		assertFalse(Main.run(db.dataSource, new String[] { "template", "500", "501" }));
	}
}
