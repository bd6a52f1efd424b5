/*
 * Runs the copy job end to end. Each test builds a fresh database, fills station 100 and sometimes
 * the target 200, and calls Main.run with the arguments the command line would pass. It then
 * checks only the rows that end up at station 200. Two tests copy twice and expect the same state
 * after each run, so a second copy must replace the target's earlier copies rather than add to
 * them.
 */
package luwa.marlin.dockside;

import static luwa.marlin.dockside.TestDatenbank.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The copy job as the start runs it: station 100 onto the test station 200.
 */
class CopyToTestStationTest {
	/**
	 * Recreated before every test, so no test sees another's rows.
	 */
	private TestDatenbank db;

	@BeforeEach
	void neueDatenbank() throws Exception {
		db = new TestDatenbank();
	}

	private void kopiere() throws Exception {
		// run returns true only when the arguments name a job, so a wrong argument list fails here
		// before the checks below.
		assertTrue(Main.run(db.dataSource, new String[] { "copy", "100", "200" }));
	}

	@Test
	void kopiertZeitreihenAbDemStartUndDieAbflusskurven() throws Exception {
		// Station 100 has one row a minute before 2000-01-01 and two at or after it. The expected
		// result keeps only the later two and drops the target's own 2018 row.
		db.sql("insert into w values (100, ?, 1), (100, ?, 2), (100, ?, 3), (200, ?, 9)",
				zeit("1999-12-31 23:59"), zeit("2000-01-01 00:00"), zeit("2020-06-01 12:00"), zeit("2018-01-01 00:00"));
		// Only the 2001 discharge row is expected at the target; the 1999 one lies before
		// 2000-01-01.
		db.sql("insert into q values (100, ?, 5, 'a'), (100, ?, 6, 'b')", zeit("1999-06-01 00:00"), zeit("2001-01-01 00:00"));
		// The remark that ended 1999-12-01 should be dropped, while the one that runs into 2000 is
		// copied under a new id.
		db.sql("insert into bemerkung (messtellen_nr, von, bis, bemerkung) values (100, ?, ?, 'alt'), (100, ?, ?, 'laufend')",
				zeit("1999-01-01 00:00"), zeit("1999-12-01 00:00"), zeit("1999-12-01 00:00"), zeit("2000-02-01 00:00"));
		db.sql("insert into schwellwerte (messtellen_nr, user_id, name, wert) values (100, 7, 'Warnstufe', 150)");
		db.sql("insert into stuetzpunkte values (100, 'G', 'P1', 10, 1.5), (100, 'G', 'P2', 20, 3)");
		db.sql("insert into ak (messtellen_nr, kurve) values (100, 'A'), (100, 'B')");
		// ak_wert refers to curves by generated id, so the rows are inserted by selecting the
		// curve through its letter.
		db.sql("insert into ak_wert select id, 10, 1.5 from ak where kurve = 'A' union all select id, 20, 3 from ak where kurve = 'B'");
		db.sql("insert into ak_pruefung (messtellen_nr, kurve, geprueft_von, bestehen_lassen) select 100, id, 4, 1 from ak where kurve = 'A'");
		// The cross join with a two-row VALUES list gives the one check of curve A two reasons.
		db.sql("insert into ak_pruefung_grund (pruefung, grund) select id, g from ak_pruefung, (values ('Hochwasser'), ('Umbau')) v(g)");
		// Curve A is valid until 2010 and points at B. The next insert makes B open-ended with no
		// linked curve, covering a null zu_kurve and a null bis.
		db.sql("insert into ak_gueltigkeit select 100, a.id, b.id, ?, ? from ak a, ak b where a.kurve = 'A' and b.kurve = 'B'",
				zeit("2000-01-01 00:00"), zeit("2010-01-01 00:00"));
		db.sql("insert into ak_gueltigkeit select 100, id, null, ?, null from ak where kurve = 'B'", zeit("2010-01-01 00:00"));

		kopiere();

		// Rows print as JDBC objects joined by "|": a timestamp as "2000-01-01 00:00:00.0" and a
		// double with ".0".
		assertEquals(List.of("2000-01-01 00:00:00.0|2.0", "2020-06-01 12:00:00.0|3.0"),
				db.zeilen("select zeit, w from w where messtellen_nr = 200 order by zeit"));
		assertEquals(List.of("2001-01-01 00:00:00.0|6.0|b"), db.zeilen("select zeit, q, quelle from q where messtellen_nr = 200"));
		// The second column is true only when the copy got a new id instead of reusing a source
		// row's id.
		assertEquals(List.of("laufend|true"), db.zeilen(
				"select bemerkung, id not in (select id from bemerkung where messtellen_nr = 100) from bemerkung where messtellen_nr = 200"));
		assertEquals(List.of("Warnstufe|150.0|true"), db.zeilen(
				"select name, wert, id not in (select id from schwellwerte where messtellen_nr = 100) from schwellwerte where messtellen_nr = 200"));
		assertEquals(2, db.wert("select count(*) from stuetzpunkte where messtellen_nr = 200"));
		// The curves, their values and check, and the validities all point at the copies.
		assertEquals(List.of("A|10.0|1.5", "B|20.0|3.0"),
				db.zeilen("select k.kurve, v.w, v.q from ak k join ak_wert v on v.kurve = k.id where k.messtellen_nr = 200 order by k.kurve"));
		// Both reasons must hang under a check at 200 that points at the copy of curve A, and the
		// checker and flag must be kept.
		assertEquals(List.of("A|4|1|Hochwasser", "A|4|1|Umbau"), db.zeilen("select k.kurve, p.geprueft_von, p.bestehen_lassen, g.grund "
				+ "from ak_pruefung p join ak k on k.id = p.kurve join ak_pruefung_grund g on g.pruefung = p.id "
				+ "where p.messtellen_nr = 200 and k.messtellen_nr = 200 order by g.grund"));
		// coalesce lets the B row, with no linked curve, through while requiring any linked curve
		// to be a copy at 200.
		assertEquals(List.of("A|B|2000-01-01 00:00:00.0|2010-01-01 00:00:00.0", "B|null|2010-01-01 00:00:00.0|null"),
				db.zeilen("select k.kurve, z.kurve, g.von, g.bis from ak_gueltigkeit g join ak k on k.id = g.kurve "
						+ "left join ak z on z.id = g.zu_kurve where g.messtellen_nr = 200 and k.messtellen_nr = 200 "
						+ "and coalesce(z.messtellen_nr, 200) = 200 order by g.von"));
	}

	@Test
	void ersetztDieAbflussmessungenDesZielsDurchKopienDerVorlage() throws Exception {
		// The child rows below assume these three measurements get ids 1, 2 and 3 in this order,
		// the third being the target's own.
		db.sql("insert into abflussmessung (messtellen_nr, messzeitpunkt) values (100, ?), (100, ?), (200, ?)",
				zeit("2020-05-01 10:00"), zeit("2021-03-01 09:00"), zeit("2019-01-01 08:00"));
		// Measurement 2 has a vertical but no results or protocol, so both cases are covered.
		db.sql("insert into abflussmessung_lotrechte values (1, 0.5, 1.2, 0.8), (1, 2.5, 1.6, 1.1), (2, 1, 0.4, 0.3), (3, 1, 1, 1)");
		db.sql("insert into abflussmessung_ergebnisse values (1, 12.5, 80), (3, 1, 1)");
		// Only measurement 1 has a protocol at the source, so exactly one protocol is expected at
		// the target.
		db.sql("insert into erfassungsprotokoll values (1, 100, 'Brücke', ?, ?), (3, 200, 'Steg', ?, ?)",
				zeit("2020-05-01 10:00"), zeit("2020-05-01 11:30"), zeit("2019-01-01 08:00"), zeit("2019-01-01 09:00"));

		kopiere();
		kopiere();

		String messungen = "select m.messzeitpunkt, l.position, l.tiefe, l.geschwindigkeit, e.abfluss, e.wasserstand "
				+ "from abflussmessung m join abflussmessung_lotrechte l on l.abflussmessung_id = m.id "
				+ "left join abflussmessung_ergebnisse e on e.abflussmessung_id = m.id where m.messtellen_nr = ? order by 1, 2";
		// Compares by time and position, ignoring ids, so each copy must match its source vertical
		// by vertical, including the joined results.
		assertEquals(db.zeilen(messungen, 100), db.zeilen(messungen, 200));
		// The copied protocol names station 200 and has no cross-section, while the source's start
		// and end times are kept.
		assertEquals(List.of("2020-05-01 10:00:00.0|200|null|2020-05-01 10:00:00.0|2020-05-01 11:30:00.0"),
				db.zeilen("select m.messzeitpunkt, p.messtellen_nr, p.messquerschnitt, p.messbeginn, p.messende "
						+ "from erfassungsprotokoll p join abflussmessung m on m.id = p.abflussmessung_id where m.messtellen_nr = 200"));
		// Exactly two copies with new ids; the target's old measurement is gone with its children.
		assertEquals(List.of("2|true|0|0|2"), db.zeilen("select count(*), min(id) > 3, "
				+ "(select count(*) from abflussmessung_lotrechte where abflussmessung_id = 3), "
				+ "(select count(*) from abflussmessung_ergebnisse where abflussmessung_id = 3), "
				+ "(select count(*) from erfassungsprotokoll) from abflussmessung where messtellen_nr = 200"));
	}

	@Test
	void kopiertStammdatenMitIhrenUntertabellenUndDieGanglinien() throws Exception {
		// The metadata rows get ids 1 to 4 in insert order: categories 1 and 2 at the source, 1
		// and 3 at the target.
		db.sql("insert into sd_metadaten (messstelle_nr, kategorie_id) values (100, 1), (100, 2), (200, 1), (200, 3)");
		db.sql("insert into sd_kd_alarme (metadaten_id) values (1)");
		db.sql("insert into sd_alarme_werte (alarme_id, meldewert) values (1, 120), (1, 180)");
		db.sql("insert into sd_kd_aufgaben (metadaten_id) values (1)");
		db.sql("insert into sd_aufgaben_hydrolog_messnetz (aufgaben_id, hydrologisches_messnetz_nr) values (1, 4)");
		db.sql("insert into sd_aufgaben_sonstige (aufgaben_id, sonstige_nr) values (1, 5), (1, 6)");
		db.sql("insert into sd_kd_vermessung_festpunkte (metadaten_id, vermessungssystem_nr) values (1, 2)");
		db.sql("insert into sd_festpunkte_werte (festpunkte_id, hoehe) values (1, 101.5)");
		db.sql("insert into sd_ap_mgt_referenz (metadaten_id) values (2)");
		db.sql("insert into sd_referenzen_werte (referenz_id, nr) values (1, 17)");
		// Status "alt" belongs to the target's category 1 row, which the copy replaces, so one
		// status row is expected afterwards.
		db.sql("insert into sd_kd_status (metadaten_id, status) values (2, 'aktiv'), (3, 'alt')");
		db.sql("insert into sd_kd_gw_hydrogeologie (metadaten_id, beeinflussung) values (2, 'keine')");
		db.sql("insert into sd_ap_rueckstau (metadaten_id, art_nr) values (2, 1)");
		db.sql("insert into w_temp_reihen_definition (messtellen_nr, name, geloescht) values (100, 'W1', false), (100, 'W2', true)");
		db.sql("insert into w_temp_reihen values (1, 10, ?), (1, 11, ?), (2, 12, ?)", zeit("2020-01-01 00:00"), zeit("2020-01-01 01:00"), zeit("2020-01-01 00:00"));
		db.sql("insert into q_temp_reihen_definition (messtellen_nr, name, geloescht) values (100, 'Q1', false)");
		db.sql("insert into q_temp_reihen values (1, 2.5, ?), (1, 2.7, ?)", zeit("2020-01-01 00:00"), zeit("2020-01-01 01:00"));
		// "1|2|3|true" means the target holds categories 1 to 3 and every row is either new or its
		// own category 3. The counts that follow cover child rows under the target's metadata. The
		// last three entries give name, deleted flag and value count per series, so a deleted
		// series is still copied.
		List<String> erwartet = List.of("1|2|3|true", "sd_alarme_werte=2", "sd_aufgaben_hydrolog_messnetz=1", "sd_aufgaben_sonstige=2",
				"sd_festpunkte_werte=1", "sd_referenzen_werte=1", "sd_kd_status=1", "mv_sd_status=1", "sd_kd_gw_hydrogeologie=1",
				"mv_sd_gw_hydrogeologie=1", "sd_ap_rueckstau=1", "mv_sd_rueckstau=1", "W1|false|2", "W2|true|1", "Q1|false|2");

		kopiere();
		assertEquals(erwartet, stammdatenUndGanglinienAmZiel());
		// A second copy must leave exactly the same state, not duplicates.
		kopiere();
		assertEquals(erwartet, stammdatenUndGanglinienAmZiel());
	}

	private List<String> stammdatenUndGanglinienAmZiel() throws Exception {
		String metadatenAmZiel = "(select id from sd_metadaten where messstelle_nr = 200)";
		// bool_and is true only when each target row has an id above the four inserted or is the
		// target's own category 3 row.
		List<String> stand = new java.util.ArrayList<>(db.zeilen("select string_agg(kategorie_id::text, '|' order by kategorie_id), "
				+ "bool_and(id > 4 or kategorie_id = 3) from sd_metadaten where messstelle_nr = 200"));
		// Each entry names a child table, its key to the parent, and the parent table, so the
		// counts only see rows under the target's metadata.
		String[][] untertabellen = { { "sd_alarme_werte", "alarme_id", "sd_kd_alarme" },
				{ "sd_aufgaben_hydrolog_messnetz", "aufgaben_id", "sd_kd_aufgaben" }, { "sd_aufgaben_sonstige", "aufgaben_id", "sd_kd_aufgaben" },
				{ "sd_festpunkte_werte", "festpunkte_id", "sd_kd_vermessung_festpunkte" }, { "sd_referenzen_werte", "referenz_id", "sd_ap_mgt_referenz" } };
		for (String[] t : untertabellen) {
			stand.add(t[0] + "=" + db.wert("select count(*) from " + t[0] + " where " + t[1] + " in (select id from " + t[2]
					+ " where metadaten_id in " + metadatenAmZiel + ")"));
		}
		for (String t : new String[] { "sd_kd_status", "mv_sd_status", "sd_kd_gw_hydrogeologie", "mv_sd_gw_hydrogeologie", "sd_ap_rueckstau", "mv_sd_rueckstau" }) {
			stand.add(t + "=" + db.wert("select count(*) from " + t + " where metadaten_id in " + metadatenAmZiel));
		}
		for (String a : new String[] { "w", "q" }) {
			// Joining definitions to values by reihen_nr counts values per series at 200; a series
			// without values would not appear.
			stand.addAll(db.zeilen("select d.name, d.geloescht, count(*) from " + a + "_temp_reihen_definition d join " + a
					+ "_temp_reihen v on v.reihen_nr = d.id where d.messtellen_nr = 200 group by d.name, d.geloescht order by d.name"));
		}
		return stand;
	}
}
