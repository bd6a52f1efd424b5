/*
 * Supplies the fixed SQL text used to reset one measuring station from a template. Parameterised
 * deletes clear a target station's time series, tables and master data, and insert-select
 * statements copy the template's rows under the target's number. Each method builds a new list on
 * every call, and the class holds no state. Vorbereitung runs the two delete lists first and then
 * the two copy lists. For the deletes it binds the target number; for the copies it binds the
 * target number, the template number and, where needed, a cutoff time.
 */
package luwa.marlin.dockside.copy;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Has no fields, so a new instance can be created wherever the statement lists are needed.
 */
public class SQL {
	/**
	 * Every statement has exactly one placeholder, the number of the station to clear, so the
	 * caller binds only index 1. The water-level tables come first and the discharge tables after
	 * them, and the caller executes the statements in list order. Arrays.asList gives a fixed-size
	 * list, so entries cannot be added to or removed from the returned list.
	 */
	public List<String> deleteStatements() {
		return Arrays.asList(
				// Hauptwerte- u. Notiz-Zeitreihen/Tabellen
				"delete from w where messtellen_nr=?",
				"delete from w_max where messtellen_nr=?",
				"delete from w_scheitel where messtellen_nr=?",
				"delete from w_redundanzsystem where messtellen_nr=?",
				"delete from w_max_redundanz where messtellen_nr=?",
				"delete from w_haupt where messtellen_nr=?",
				"delete from w_max_haupt where messtellen_nr=?",
				"delete from w_hand_haupt where messtellen_nr=?",
				"delete from w_hand_redundanz where messtellen_nr=?",
				"delete from w_system_haupt where messtellen_nr=?",
				"delete from w_system_redundanz where messtellen_nr=?",
				"delete from z_pegelnotiz_haupt where messtellen_nr=?",
				"delete from z_pegelnotiz_redundanz where messtellen_nr=?",
				"delete from w_updates where messtellen_nr=?",
				"delete from w_pruefung where messtellen_nr=?",
				"delete from bemerkung where messtellen_nr=?",
				"delete from w_temp_reihen_definition where messtellen_nr=?",
				"delete from q_temp_reihen_definition where messtellen_nr=?",
				"delete from schwellwerte where messtellen_nr=?",
				"delete from ak_gueltigkeit where messtellen_nr=?",
				"delete from ak where messtellen_nr=?",
				"delete from ak_pruefung where messtellen_nr=?",
				"delete from am_filter where messtellen_nr=?",
				"delete from aufloesungen where messtellen_nr=?",
				// Abflussmesstellen
				"delete from q where messtellen_nr=?",
				"delete from q_max where messtellen_nr=?",
				"delete from q_scheitel where messtellen_nr=?",
				"delete from q_redundanz where messtellen_nr=?",
				"delete from q_max_redundanz where messtellen_nr=?",
				"delete from q_haupt where messtellen_nr=?",
				"delete from q_max_haupt where messtellen_nr=?",
				"delete from q_hand_haupt where messtellen_nr=?",
				"delete from q_hand_redundanz where messtellen_nr=?",
				"delete from q_pruefung where messtellen_nr=?",
				"delete from q_system_haupt where messtellen_nr=?",
				"delete from q_system_redundanz where messtellen_nr=?",
				"delete from stuetzpunkte where messtellen_nr=?",
				"delete from hq_nq_regionalisierung where messtellen_nr=?"
				);
	}
	
	/**
	 * Returns 42 statements (8 child deletes, 33 table deletes, 1 final delete) in a fixed order.
	 * Each has one placeholder for the station number, which is matched against
	 * sd_metadaten.messstelle_nr. The order matters because every statement finds its rows through
	 * sd_metadaten, and the child deletes also go through parent tables such as sd_kd_alarme.
	 * Deleting a parent table or sd_metadaten first would leave the later subqueries empty, so the
	 * child rows would stay behind.
	 */
	public List<String> deleteStammdatenStatements() {
		// Erst die Untertabellen, dann die Tabellen mit metadaten_id, zuletzt sd_metadaten selbst
		List<String> subTables =
				Arrays.asList(
						"delete from sd_alarme_werte where alarme_id in (select id from sd_kd_alarme where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_aufgaben_hydrolog_messnetz where aufgaben_id in (select id from sd_kd_aufgaben where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_aufgaben_sonstige where aufgaben_id in (select id from sd_kd_aufgaben where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_festpunkte_werte where festpunkte_id in (select id from sd_kd_vermessung_festpunkte where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_geographie_karten where geographie_id in (select id from sd_kd_geographie where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_logger_push_empfaenger where logger_kommunikation_id in (select id from sd_ap_mgt_logger_kommunika where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_messgeraet_push_empfaenger where messgeraet_kommunikation_id in (select id from sd_ap_mgt_messgeraet_kommunika where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))",
						"delete from sd_referenzen_werte where referenz_id in (select id from sd_ap_mgt_referenz where metadaten_id in (select id from sd_metadaten where messstelle_nr=?))");
		// Each of these 33 tables links to sd_metadaten through metadaten_id, and each name is
		// turned into a full delete statement below.
		List<String> tables = Arrays.asList(
				"sd_ap_massnahmen",
				"sd_ap_mgt_logger",
				"sd_ap_mgt_logger_kommunika",
				"sd_ap_mgt_messgeraet",
				"sd_ap_mgt_messgeraet_kommunika",
				"sd_ap_mgt_referenz",
				"sd_ap_qual_beobachtungsblatt",
				"sd_ap_qual_inspektionsfahrt",
				"sd_ap_qual_massgeb_gewaesserab",
				"sd_ap_qual_pegelschau",
				"sd_ap_qual_probealarme",
				"sd_ap_qual_relevante_werte",
				"sd_ap_qual_standortqualitaet",
				"sd_ap_rueckstau",
				"sd_ap_verfahranlagen_ska",
				"sd_kd_alarme",
				"sd_kd_aufgaben",
				"sd_kd_beobachtung",
				"sd_kd_bilder",
				"sd_kd_geographie",
				"sd_kd_gw_hydrogeologie",
				"sd_kd_gw_messstelle",
				"sd_kd_hauptwerte_durchfluss",
				"sd_kd_hauptwerte_hw_wiederkehr",
				"sd_kd_hauptwerte_wasserstand",
				"sd_kd_kette_vorgaengerhistorie",
				"sd_kd_pegelbau",
				"sd_kd_status",
				"sd_kd_vermessung_festpunkte",
				"sd_kd_vermessung_nullpunkte",
				"sd_kd_verwaltung",
				"sd_metadaten_relevanz",
				"sd_metadaten_files");
		// The child deletes are placed ahead of the table deletes. For example, "sd_kd_status"
		// becomes "delete from sd_kd_status where metadaten_id in (select id from sd_metadaten
		// where messstelle_nr=?)".
		var dependentDeletes = Stream.concat(subTables.stream(),
				tables.stream().map(t -> "delete from " + t + " where metadaten_id in (select id from sd_metadaten where messstelle_nr=?)"));
		
		// sd_metadaten comes last, and its rows with kategorie_id 3 or 7 are kept. Rows in the
		// tables above that point at those kept entries have already been deleted, because those
		// deletes match every sd_metadaten id of the station. Stream.toList returns an
		// unmodifiable list.
		return Stream.concat(dependentDeletes, Stream.of("delete from sd_metadaten where messstelle_nr=? and kategorie_id not in (3, 7)")).toList();
	}
	
	
	
	/**
	 * Each statement takes three placeholders in this order: the target number written into the
	 * new rows, the template number to read from, and a cutoff time. Most tables filter on zeit,
	 * but w_updates filters on ende and bemerkung on bis. So an update or remark whose span ends
	 * at or after the cutoff is copied whole, even if it began before the cutoff. isOracle only
	 * changes how bemerkung gets a fresh id: bemerkung_seq.nextval when true, otherwise
	 * nextval('bemerkung_id_seq'), instead of taking the template row's id.
	 */
	public List<String> copyStatementsZeitreihen(boolean isOracle) {
		return Arrays.asList(
				"insert into w (messtellen_nr, zeit, w) (select ?, zeit, w from w where messtellen_nr=? and zeit>=?)",
				"insert into w_max (messtellen_nr, zeit, w) (select ?, zeit, w from w_max where messtellen_nr=? and zeit>=?)",
				"insert into w_scheitel (messtellen_nr, zeit, w) (select ?, zeit, w from w_scheitel where messtellen_nr=? and zeit>=?)",
				"insert into w_redundanzsystem (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_redundanzsystem where messtellen_nr=? and zeit>=?)",
				"insert into w_max_redundanz (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_max_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into w_haupt (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_haupt where messtellen_nr=? and zeit>=?)",
				"insert into w_max_haupt (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_max_haupt where messtellen_nr=? and zeit>=?)",
				"insert into w_hand_haupt (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_hand_haupt where messtellen_nr=? and zeit>=?)",
				"insert into w_hand_redundanz (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_hand_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into w_system_haupt (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_system_haupt where messtellen_nr=? and zeit>=?)",
				"insert into w_system_redundanz (messtellen_nr, zeit, w, status) (select ?, zeit, w, status from w_system_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into z_pegelnotiz_haupt (messtellen_nr, zeit, notiz, notiztext, status) (select ?, zeit, notiz, notiztext, status from z_pegelnotiz_haupt where messtellen_nr=? and zeit>=?)",
				"insert into z_pegelnotiz_redundanz (messtellen_nr, zeit, notiz, notiztext, status) (select ?, zeit, notiz, notiztext, status from z_pegelnotiz_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into w_updates (messtellen_nr, autor, typ, beginn, ende, zusatz_parameter, angelegt_am, aktion, reihe, werte_vorher) (select ?, autor, typ, beginn, ende, zusatz_parameter, angelegt_am, aktion, reihe, werte_vorher from w_updates where messtellen_nr=? and ende>=?)",
				"insert into bemerkung (messtellen_nr, id, von, bis, bemerkung, autor, geloescht, parameter) (select ?, " +
						(isOracle ? "bemerkung_seq.nextval" : "nextval('bemerkung_id_seq')")  +
						", von, bis, bemerkung, autor, geloescht, parameter from bemerkung where messtellen_nr=? and bis>=?)",
				"insert into q (messtellen_nr, zeit, q, quelle) (select ?, zeit, q, quelle from q where messtellen_nr=? and zeit>=?)",
				"insert into q_max (messtellen_nr, zeit, q, quelle) (select ?, zeit, q, quelle from q_max where messtellen_nr=? and zeit>=?)",
				"insert into q_scheitel (messtellen_nr, zeit, q, quelle) (select ?, zeit, q, quelle from q_scheitel where messtellen_nr=? and zeit>=?)",
				"insert into q_redundanz (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into q_max_redundanz (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_max_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into q_haupt (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_haupt where messtellen_nr=? and zeit>=?)",
				"insert into q_max_haupt (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_max_haupt where messtellen_nr=? and zeit>=?)",
				"insert into q_hand_haupt (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_hand_haupt where messtellen_nr=? and zeit>=?)",
				"insert into q_hand_redundanz (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_hand_redundanz where messtellen_nr=? and zeit>=?)",
				"insert into q_system_haupt (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_system_haupt where messtellen_nr=? and zeit>=?)",
				"insert into q_system_redundanz (messtellen_nr, zeit, q, status) (select ?, zeit, q, status from q_system_redundanz where messtellen_nr=? and zeit>=?)");
	}
	
	/**
	 * Copies every template row of these tables with no time limit. It uses two placeholders, the
	 * target number first and then the template number. As with bemerkung, schwellwerte rows draw
	 * a new id from schwellwerte_seq when isOracle is true, or from schwellwerte_id_seq otherwise.
	 * All other columns, user_id included, are copied unchanged.
	 */
	public List<String> copyStatementsOhneZeit(boolean isOracle) {
		return Arrays.asList(
				"insert into w_pruefung (messtellen_nr, pruefer, bemerkung, von, bis, zeit) (select ?, pruefer, bemerkung, von, bis, zeit from w_pruefung where messtellen_nr=?)",
				"insert into q_pruefung (messtellen_nr, pruefer, bemerkung, von, bis, zeit) (select ?, pruefer, bemerkung, von, bis, zeit from q_pruefung where messtellen_nr=?)",
				"insert into aufloesungen (messtellen_nr, von, bis, raster_minuten) (select ?, von, bis, raster_minuten from aufloesungen where messtellen_nr=?)",
				"insert into stuetzpunkte (messtellen_nr, gruppe, name, w, q) (select ?, gruppe, name, w, q from stuetzpunkte where messtellen_nr=?)",
				"insert into hq_nq_regionalisierung (messtellen_nr, mnq, mq, hq5) (select ?, mnq, mq, hq5 from hq_nq_regionalisierung where messtellen_nr=?)",
				"insert into schwellwerte (messtellen_nr, id, user_id, name, wert, beschreibung) (select ?, " +
						(isOracle ? "schwellwerte_seq.nextval" : "nextval('schwellwerte_id_seq')")  +
						", user_id, name, wert, beschreibung from schwellwerte where messtellen_nr=?)"
				);
	}
	
}
