/*
 * Copies the data of a template station (vorlageMessstelle) onto another station
 * (messstelleNummer) through a JDBC Connection, with one public static entry point per data area:
 * discharge measurements, discharge curves, master data (Stammdaten) and time series (Ganglinien).
 * Each copy reads the template rows, inserts copies that point at the target station, and reads
 * back each new primary key as a generated key. It keeps an old-id → new-id map so that dependent
 * rows can be re-pointed in a later pass, which is why dependent tables are written after their
 * parents. The class never commits or rolls back, so transaction grouping is up to the caller's
 * connection, and the isOracle flag picks the SQL dialect for sequences and view refreshes.
 */
package luwa.marlin.dockside.copy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.logging.Logger;
import luwa.marlin.qmeasurement.domain.abflussmessung.Abflussmessung;
import luwa.marlin.qmeasurement.domain.abflussmessung.AbflussmessungErgebnisse;
import luwa.marlin.qmeasurement.domain.messstelle.MessstellenVerweis;
import luwa.marlin.qmeasurement.domain.protokoll.Erfassungsprotokoll;
import luwa.marlin.qmeasurement.domain.protokoll.Messquerschnitt;
import luwa.marlin.qmeasurement.plugin.repository.sql.SQLAbflussmessungSpeichernRepository;
import luwa.marlin.qmeasurement.plugin.repository.sql.SQLAbflussmessungsRepository;
import luwa.marlin.qmeasurement.plugin.repository.sql.SQLErgebnisseSpeichernRepository;
import luwa.marlin.sql.SqlHelpers;

/**
 * Holds no state: each method works only on the Connection and station numbers it is given, and
 * closes the statements it prepares with try-with-resources.
 */
public class Kopierer {

  /**
   * Lösche alle vorhandenen Abflussmessungen und kopiere die Messungen der
   * Vorlage, inkl. Zuordnung zu Erfassungsprotokoll
   */
  public static void kopiereAbflussmessungen(Connection db, long messstelleNummer, long vorlageMessstelle) throws Exception {
    // All three repositories share the same Connection; the save repository receives the results
    // repository as a collaborator.
    SQLAbflussmessungsRepository abflussmessungsRepository = new SQLAbflussmessungsRepository(db);
    SQLErgebnisseSpeichernRepository ergebnisseSpeichernRepository = new SQLErgebnisseSpeichernRepository(db);
    SQLAbflussmessungSpeichernRepository abflussmessungSpeichernRepository = new SQLAbflussmessungSpeichernRepository(db, ergebnisseSpeichernRepository);

    // mit vorhandenen abflussmessungen löschen
    log("Lösche bisherige Abflussmessungen");
    // The target station's current measurements are loaded and deleted before the template's are
    // loaded, so afterwards the target holds the copies and only those measurements that had no
    // id. Measurements without an id cannot be addressed by löscheAbflussmessung and are left in
    // place.
    List<Abflussmessung> abflussmessungenToDelete = abflussmessungsRepository.abflussmessungenFürMessstelleMitLotrechten(MessstellenVerweis.inHauptDatenbank(messstelleNummer));
    for (Abflussmessung abflussmessung : abflussmessungenToDelete) {
      if (abflussmessung.id().isPresent()) {
        abflussmessungSpeichernRepository.löscheAbflussmessung(abflussmessung.id().get());
      }
    }

    // vorhandene Abflussmessungen der Vorlage-Messstelle laden
    List<Abflussmessung> abflussmessungen = abflussmessungsRepository.abflussmessungenFürMessstelleMitLotrechten(MessstellenVerweis.inHauptDatenbank(vorlageMessstelle));
    log("Zu kopierende Abflussmessungen gefunden: " + abflussmessungen.size());
    for (Abflussmessung abflussmessung : abflussmessungen) {

      // Only measurements with an id are copied, because the id is needed to look up the capture
      // protocol; measurements without one are skipped silently.
      if (abflussmessung.id().isPresent()) {
        log("Kopiere Abflussmessung " + abflussmessung.id().get() + " nach Messstelle " + messstelleNummer);
        // The protocol is fetched by the template measurement's id, before the copy is saved,
        // because the copy's new id has no protocol yet.
        Optional<Erfassungsprotokoll> zuKopierendesErfassungsprotokoll = abflussmessungsRepository.erfassungsprotokollFürAbflussmessung(abflussmessung.id().get());

        // eine Kopie mit neuer Id und neuem Messstellenverweis erzeugen
        Abflussmessung kopierteAbflussmessung = abflussmessung.kopieMit(MessstellenVerweis.inHauptDatenbank(messstelleNummer), abflussmessung.messzeitpunkt());
        // The copy keeps the template's measuring time but points at the target station. The
        // template's results, when present, are attached before saving. The returned value is the
        // new measurement's database id, which the protocol copy below is linked to.
        long abflussmessungsIdDerKopie = abflussmessungSpeichernRepository.speichereAbflussmessung(mitMaybeErgebnissen(kopierteAbflussmessung, abflussmessung.ergebnisse()));
        log("Die kopierte Abflussmessung hat die Id: " + abflussmessungsIdDerKopie);

        // The protocol copy is saved only after the measurement copy exists, since it carries
        // abflussmessungsIdDerKopie.
        if (zuKopierendesErfassungsprotokoll.isPresent()) {
          // Messquerschnitt nur mitgeben, wenn es sich um den gleichen Standort handelt
          Optional<Messquerschnitt> messquerschnitt = (messstelleNummer == abflussmessung.messstellenVerweis().messstellenNummer())
                  ? zuKopierendesErfassungsprotokoll.get().messstelle().messquerschnitt() : Optional.<Messquerschnitt> empty();
          // The copied protocol gets the new measurement id, the target station reference and the
          // template's start and end times unchanged. The cross-section is kept only when
          // messstelleNummer equals the station number stored in the source measurement's
          // reference. Example: a source measurement referencing station 100 copied to station 200
          // gets Optional.empty().
          Erfassungsprotokoll kopiertesErfassungsprotokoll = zuKopierendesErfassungsprotokoll.get().kopieMit(abflussmessungsIdDerKopie, MessstellenVerweis.inHauptDatenbank(messstelleNummer), zuKopierendesErfassungsprotokoll.get().kopfinformationen().zeitpunktMessbeginn(), zuKopierendesErfassungsprotokoll.get().kopfinformationen().zeitpunktMessende(), messquerschnitt);
          abflussmessungSpeichernRepository.speichereErfassungsprotokoll(kopiertesErfassungsprotokoll);
        }
        // Logged only after both the measurement and its protocol, if there is one, have been
        // saved.
        log("Kopieren der Abflussmessung " + abflussmessung.id().get() + " abgeschlossen");

      }

    }
  }

  /**
   * Returns the measurement with the results attached through mitErgebnissen, or the measurement
   * itself when the Optional is empty, so a source without results yields a copy without results.
   */
  private static Abflussmessung mitMaybeErgebnissen(Abflussmessung abflussmessung, Optional<AbflussmessungErgebnisse> ergebnisse) {
    if (ergebnisse.isPresent()) {
      return abflussmessung.mitErgebnissen(ergebnisse.get());
    } else {
      return abflussmessung;
    }

  }

  /**
   * Copies the template's curve rows of table ak with their value rows, then the lowest-id check
   * of each copied curve with its reasons, then the validity rows, in that order. The check and
   * validity passes translate template curve ids through curveMap, so they can run only after
   * every curve has been inserted and mapped.
   */
  public static void kopiereAbflusskurven(Connection db, long messstelleNummer, long vorlageMessstelle) throws SQLException {
    log("Abflusskurven werden kopiert ...");

    // Passed to prepareStatement so the driver returns the "id" column of each inserted row as its
    // generated key; the same array serves the curve and check inserts.
    String[] generatedKeyColumns = { "id" };

    // Lade Abflusskurven der Vorlage-Messstelle und übernehme diese
    // für die gewünschte Messstelle
    // wir ermitteln uns eine Hashmap mit key = Id der Vorlagekurve,
    // value = Id der Kopie
    HashMap<Integer, Integer> curveMap = new HashMap<Integer, Integer>();

    // No filter on the deletion or lock columns, so deleted and locked curves are copied too,
    // together with their stamps and user ids.
    try (PreparedStatement selectCurve = db.prepareStatement("select id, kurve, bemerkung, geloescht_am, geloescht_von, gesperrt_am, gesperrt_von from ak where messtellen_nr=?")) {
      selectCurve.setLong(1, vorlageMessstelle);

      ResultSet rs = selectCurve.executeQuery();
      // A new insert statement is prepared for every template curve, inside this read loop.
      while (rs.next()) {
        // sourceCurveId becomes the key of curveMap and the source of the value and check copies.
        int sourceCurveId = rs.getInt("id");
        String curveName = rs.getString("kurve");
        String comment = rs.getString("bemerkung");
        Timestamp deleted = rs.getTimestamp("geloescht_am");
        // getInt yields 0 for SQL NULL, so wasNull, called right after the read, is what tells a
        // missing user from user 0; the Integer is set to null so that setNull is used below.
        Integer deletedBy = rs.getInt("geloescht_von");
        if (rs.wasNull())
          deletedBy = null;
        Timestamp locked = rs.getTimestamp("gesperrt_am");
        // Same NULL handling as for deletedBy.
        Integer lockedBy = rs.getInt("gesperrt_von");
        if (rs.wasNull())
          lockedBy = null;

        // statement zum Hinzufügen der Abflusskurve für die neue Messstelle
        try (PreparedStatement insertCurve = db.prepareStatement("insert into ak " +
            "(messtellen_nr, kurve, bemerkung, geloescht_am, geloescht_von, gesperrt_am, gesperrt_von) " +
            "values (?, ?, ?, ?, ?, ?, ?)", generatedKeyColumns)) {

          // The copy is assigned to the target station; name, comment and the deletion and lock
          // stamps are taken over unchanged.
          insertCurve.setLong(1, messstelleNummer);
          insertCurve.setString(2, curveName);
          insertCurve.setString(3, comment);
          insertCurve.setTimestamp(4, deleted);
          // A nullable user id goes through setNull with Types.INTEGER, because setInt cannot
          // express NULL.
          if (deletedBy == null)
            insertCurve.setNull(5, Types.INTEGER);
          else
            insertCurve.setInt(5, deletedBy);
          // The lock stamp is copied like the deletion stamp.
          insertCurve.setTimestamp(6, locked);
          if (lockedBy == null)
            insertCurve.setNull(7, Types.INTEGER);
          else
            insertCurve.setInt(7, lockedBy);

          insertCurve.execute();

          try (ResultSet generatedKeys = insertCurve.getGeneratedKeys()) {
            if (generatedKeys.next()) {
              // The generated key is the new curve's id; it is mapped before the value copy so
              // that the check and validity passes can find it.
              int targetCurveId = generatedKeys.getInt(1);
              // Example: template curve 11 inserted as 57 yields the entry 11 → 57, and all value
              // rows of curve 11 are then duplicated under curve 57.
              curveMap.put(sourceCurveId, targetCurveId);
              log("Adding " + sourceCurveId + "=>" + targetCurveId);

              // ermittle die Wertepaare (W/Q) und füge diese ein
              try (PreparedStatement insertCurveValues = db.prepareStatement("insert into ak_wert (kurve, w, q) "
                  + "(select ?, w, q from ak_wert where kurve=?)")) {
                // A single INSERT … SELECT duplicates every value row of the source curve inside
                // the database. It binds the new id as the constant first column and the source id
                // in the WHERE clause, so no value rows are read into Java.
                insertCurveValues.setInt(1, targetCurveId);
                insertCurveValues.setInt(2, sourceCurveId);
                insertCurveValues.execute();
              }
            }
          }
        }
      }

      // This pass runs only after the curve loop, so every copied curve is in curveMap. HashMap
      // iteration order is unspecified, so the check copies are inserted in no fixed curve order.
      for (Integer sourceCurveId : curveMap.keySet()) {
        // lese nun das erste Prüfprotokoll jeder kopierten Kurve aus
        try (PreparedStatement selectCurveChecks = db.prepareStatement("select id, geprueft_am, geprueft_von, geprueft_bis, bestehen_lassen, bemerkung from ak_pruefung where kurve=? order by id")) {
          // Checks are looked up by the template curve id; "order by id" puts the lowest id first.
          selectCurveChecks.setInt(1, sourceCurveId);

          try (ResultSet oldCheck = selectCurveChecks.executeQuery()) {
            // Only the first check row, the one with the lowest id, is copied (if, not while).
            if (oldCheck.next()) {
              // oldCheckId is kept so that the reasons of this check can be copied once the new
              // check id is known.
              int oldCheckId = oldCheck.getInt("id");
              Timestamp at = oldCheck.getTimestamp("geprueft_am");
              // getObject with Integer.class keeps a SQL NULL as null, so no user 0 is made up.
              Integer by = oldCheck.getObject("geprueft_von", Integer.class);
              Timestamp till = oldCheck.getTimestamp("geprueft_bis");
              // Same NULL-keeping read as for geprueft_von.
              Integer keep = oldCheck.getObject("bestehen_lassen", Integer.class);
              String comment = oldCheck.getString("bemerkung");

              // The check copy belongs to the target station and to the copied curve.
              String insertSQL = "insert into ak_pruefung (messtellen_nr, geprueft_am, geprueft_von, geprueft_bis, kurve, bestehen_lassen, bemerkung) " +
                  "values (?, ?, ?, ?, ?, ?, ?)";
              try (PreparedStatement insertCurveChecks = db.prepareStatement(insertSQL, generatedKeyColumns)) {
                // Logs only the SQL text, not the bound values.
                logStatement(insertSQL);
                insertCurveChecks.setLong(1, messstelleNummer);
                insertCurveChecks.setTimestamp(2, at);
                // setObject with Types.INTEGER writes SQL NULL when by is null and the number
                // otherwise, matching the getObject read above.
                insertCurveChecks.setObject(3, by, Types.INTEGER);
                insertCurveChecks.setTimestamp(4, till);
                // The lookup always finds a value here, because the loop runs over curveMap's own
                // keys.
                insertCurveChecks.setInt(5, curveMap.get(sourceCurveId));
                insertCurveChecks.setObject(6, keep, Types.INTEGER);
                insertCurveChecks.setString(7, comment);
                insertCurveChecks.execute();
                try (ResultSet generatedKeys = insertCurveChecks.getGeneratedKeys()) {
                  if (generatedKeys.next()) {
                    int targetCheckId = generatedKeys.getInt(1);
                    // nehme die Prüfgründe auf
                    try (PreparedStatement insertCheckReasons = db.prepareStatement("insert into ak_pruefung_grund (pruefung, grund, datum, freitext, quelle) "
                        + "(select ?, grund, datum, freitext, quelle from ak_pruefung_grund where pruefung=?)")) {
                      // Copies all reason rows of the old check to the new one with one INSERT …
                      // SELECT; only the pruefung column changes.
                      insertCheckReasons.setInt(1, targetCheckId);
                      insertCheckReasons.setInt(2, oldCheckId);
                      insertCheckReasons.execute();
                    }
                  }
                }
              }
            }
          }
        }
      }

      // Danach erst die Gültigkeiten der Abflusskurven aktualisieren
      // (sonst kann es sein, dass innerhalb der Abflusskurvengültigkeiten
      // IDs alter Abflusskurven benutzt werden)
      try (PreparedStatement selectValidities = db.prepareStatement("select kurve, zu_kurve, von, bis from ak_gueltigkeit where messtellen_nr=?")) {
        // Validity rows are read from the template station, and each gets its own insert for the
        // target station.
        selectValidities.setLong(1, vorlageMessstelle);

        ResultSet vals = selectValidities.executeQuery();
        while (vals.next()) {
          // getInt returns 0 both for SQL NULL and for a stored 0, and the 0 branches below handle
          // both alike.
          int curve = vals.getInt("kurve");
          int toCurve = vals.getInt("zu_kurve");
          ZonedDateTime from = SqlHelpers.getDateTime(vals, "von");
          ZonedDateTime to = SqlHelpers.getDateTime(vals, "bis");

          // A new insert statement is prepared for each validity row.
          try (PreparedStatement insertValidities = db.prepareStatement("insert into ak_gueltigkeit (messtellen_nr, kurve, zu_kurve, von, bis) values (?, ?, ?, ?, ?)")) {
            log("Kurvengültigkeit Von-Abflusskurve: " + curve);
            insertValidities.setLong(1, messstelleNummer);
            // A curve reference of 0 is written as SQL NULL instead of being looked up, since
            // curveMap holds only ids of copied curves; any other value is translated to the
            // copy's id. Example: with 11 → 57, the row kurve=11, zu_kurve=0 becomes kurve=57,
            // zu_kurve NULL.
            if (curve == 0) {
              // generische Abflusskurve bleibt 0
              insertValidities.setNull(2, Types.INTEGER);
            } else {
              insertValidities.setInt(2, curveMap.get(curve));
            }

            // Same 0-to-NULL rule for the zu_kurve column.
            if (toCurve == 0) {
              insertValidities.setNull(3, Types.INTEGER);
            } else {
              insertValidities.setInt(3, curveMap.get(toCurve));
            }
            // Both dates go through SqlHelpers; an open end (to == null) is written as an explicit
            // TIMESTAMP NULL.
            SqlHelpers.setDateTime(insertValidities, 4, from);
            if (to == null) {
              insertValidities.setNull(5, Types.TIMESTAMP);
            } else {
              SqlHelpers.setDateTime(insertValidities, 5, to);
            }
            insertValidities.execute();
          }
        }
      }
    }

  }

  /**
   * The three steps share idMapping: metadata rows come first, because every master-data table
   * references a metadata id; their entries are then copied and re-pointed through the map; the
   * views are rebuilt last so that they include the new rows.
   */
  public static void kopiereStammdaten(Connection db, long messstelleNummer, long vorlageMessstelle, boolean isOracle) throws SQLException {
    Map<Long, Long> idMapping = new HashMap<>();
    // Schritt 1: Metadaten kopieren und alte auf neue IDs abbilden
    kopiereMetadaten(db, messstelleNummer, vorlageMessstelle, idMapping, isOracle);

    // Schritt 2: Stammdaten kopieren
    kopiereStammdatenEinträge(db, idMapping, isOracle);

    // Schritt 3: Alle MVs neu aufbauen
    aktualisiereMVs(db, isOracle);
  }

  /**
   * Runs the definition-and-data copy once with attribut "w" and once with "q"; each run builds
   * its own id map, so the two families never share mappings.
   */
  public static void kopiereGanglinien(Connection db, long messstelleNummer, long vorlageMessstelle) throws SQLException {
    copyAllGanglinienDefinitionsAndValues(db, "w", messstelleNummer, vorlageMessstelle);
    copyAllGanglinienDefinitionsAndValues(db, "q", messstelleNummer, vorlageMessstelle);
  }

  /**
   * Definitions must be copied before data, because the data rows are re-pointed to the definition
   * ids produced in step 1.
   */
  private static void copyAllGanglinienDefinitionsAndValues(Connection db, String attribut, long messstelleNummer, long vorlageMessstelle) throws SQLException {
    Map<Long, Long> idMapping = new HashMap<>();

    // Schritt 1: Ganglinien-Definitionen kopieren und alte auf neue IDs abbilden
    kopiereGanglinienDefinitionen(db, attribut, messstelleNummer, vorlageMessstelle, idMapping);
    // Schritt 2: Daten zu den Ganglinien kopieren
    kopiereGanglinienDaten(db, attribut, idMapping);
  }

  /**
   * Each map entry yields one INSERT … SELECT that copies every row of the old series under the
   * new series number. The entries are independent, so the map's iteration order does not matter,
   * and an empty map copies nothing.
   */
  private static void kopiereGanglinienDaten(Connection db, String attribut, Map<Long, Long> idMapping) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      long oldId = entry.getKey();
      long newId = entry.getValue();
      // Table and value column come from attribut by concatenation, since identifiers cannot be
      // bind parameters. Example: attribut "q" gives INSERT INTO q_temp_reihen (reihen_nr, q,
      // zeit) SELECT ?, q, zeit FROM q_temp_reihen WHERE reihen_nr = ?.
      String sql = "INSERT INTO " + attribut + "_temp_reihen (reihen_nr, " + attribut + ", zeit) " +
          "SELECT ?, " + attribut + ", zeit FROM " + attribut + "_temp_reihen WHERE reihen_nr = ?";
      try (PreparedStatement insertStmt = db.prepareStatement(sql)) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);

        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Copies each series definition of the template station to messstelleNummer and records old id →
   * new id. The new id is read back as the insert's generated key.
   */
  private static void kopiereGanglinienDefinitionen(Connection db, String attribut, long messstelleNummer, long vorlageMessstelle, Map<Long, Long> idMapping) throws SQLException {
    // The ids are collected first, so the id query is fully read and closed before any insert into
    // the same table runs.
    List<Long> sourceIds = ladeGanglinienIds(db, attribut, vorlageMessstelle);

    for (Long oldId : sourceIds) {
      // Definition der Vorlage-Ganglinie lesen
      String selectSql = "SELECT name, beschreibung, geloescht FROM " + attribut + "_temp_reihen_definition WHERE id = ?";
      try (PreparedStatement selectStmt = db.prepareStatement(selectSql)) {
        selectStmt.setLong(1, oldId);
        try (ResultSet rs = selectStmt.executeQuery()) {
          // An id that no longer matches a row is skipped and gets no map entry.
          if (rs.next()) {
            String name = rs.getString("name");
            String beschreibung = rs.getString("beschreibung");
            // getBoolean reads SQL NULL as false, so a NULL flag is copied as false.
            boolean geloescht = rs.getBoolean("geloescht");

            // Einfügen und die neue ID als generierten Schlüssel lesen
            String insertSql = "INSERT INTO " + attribut + "_temp_reihen_definition (messtellen_nr, name, beschreibung, geloescht) " +
                "VALUES (?, ?, ?, ?)";
            // The {"id"} array makes the driver return the new id column as the generated key.
            try (PreparedStatement insertStmt = db.prepareStatement(insertSql, new String[] { "id" })) {
              // Parameter der INSERT-Anweisung setzen
              insertStmt.setLong(1, messstelleNummer);
              insertStmt.setString(2, name);
              insertStmt.setString(3, beschreibung);
              insertStmt.setBoolean(4, geloescht);
              // Ausführen
              insertStmt.execute();
              // Neue ID auslesen und Mapping speichern
              try (ResultSet keys = insertStmt.getGeneratedKeys()) {
                keys.next();
                // Example: template definition 7 copied as 42 gives the entry 7 → 42, which
                // kopiereGanglinienDaten uses to copy the series rows of 7 under 42.
                idMapping.put(oldId, keys.getLong(1));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the definition ids of the template station from the table chosen by attribut; an empty
   * list makes the callers copy nothing.
   */
  private static List<Long> ladeGanglinienIds(Connection db, String attribut, long vorlageMessstelle) throws SQLException {
    List<Long> sourceIds = new ArrayList<>();
    try (PreparedStatement stmt = db.prepareStatement("SELECT id FROM " + attribut + "_temp_reihen_definition WHERE messtellen_nr = ?")) {
      stmt.setLong(1, vorlageMessstelle);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sourceIds.add(rs.getLong("id"));
        }
      }
    }
    return sourceIds;
  }

  /**
   * Runs once per metadata pair and copies every master-data table that references the metadata
   * id. Most tables are copied with a single INSERT … SELECT that draws a fresh id from the
   * table's own sequence and swaps in the new metadata id. Four tables (referenz, alarme,
   * aufgaben, festpunkte) have child tables keyed by their own ids, so their rows are copied one
   * at a time to capture each new id; the children are copied after the loop.
   */
  private static void kopiereStammdatenEinträge(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {

    // Old-id → new-id maps of the four row-by-row tables. They are filled across all metadata
    // entries and are read only by the child copies at the end.
    Map<Long, Long> idAlarme = new HashMap<>();
    Map<Long, Long> idAufgaben = new HashMap<>();
    Map<Long, Long> idFestpunkte = new HashMap<>();
    Map<Long, Long> idReferenz = new HashMap<>();

    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      long oldId = entry.getKey();
      long newId = entry.getValue();
      log("Kopiere Stammdateneintrag von Metadaten-Id " + oldId + " zu " + newId);

      // The id is produced in the SQL itself: the Oracle branch uses the sequence's nextval
      // pseudo-column, the other branch the nextval('…') function. Every statement below makes
      // this same choice with its own sequence names.
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_massnahmen (id, metadaten_id, status_gueltig_von, status_nr, massnahme_angelegt, massnahme_nr, herkunft_nr, zu_erledigen_bis, umsetzung_beginn, umsetzung_ende) "
              + "SELECT " + (isOracle ? "sd_massnahmen_seq.nextval" : "nextval('sd_ap_massnahmen_id_seq')") + ", ?, status_gueltig_von, status_nr, "
              + "massnahme_angelegt, massnahme_nr, herkunft_nr, zu_erledigen_bis, umsetzung_beginn, umsetzung_ende "
              + "FROM sd_ap_massnahmen WHERE metadaten_id = ?")) {
        // Parameter 1 is the new metadata id written into each copy, parameter 2 the template's
        // metadata id in the WHERE clause; every INSERT … SELECT below binds them in this order.
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      // The logger, logger communication, device and device communication tables follow the same
      // single-statement copy; none of them gets an id map, so no children of theirs are copied
      // here.
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_mgt_logger (id, metadaten_id, messsystem_nr, gueltig_von, logger_nr, hersteller_nr, bezeichnung_nr, datenuebermittlung_nr, stromversorgung_nr) "
              + "SELECT " + (isOracle ? "sd_logger_seq.nextval" : "nextval('sd_ap_mgt_logger_id_seq')") + ", ?, messsystem_nr, gueltig_von, logger_nr, hersteller_nr, bezeichnung_nr, "
              + "datenuebermittlung_nr, stromversorgung_nr "
              + "FROM sd_ap_mgt_logger WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_mgt_logger_kommunika (id, metadaten_id, messsystem_nr, gueltig_von, zugang, uebertragungsweg_nr, modem_nr, router_nr, pegel_push_empfaenger_name, pegel_push_empfaenger_ip, "
              + "daten_quell_ip, daten_quell_name, daten_quell_parameter_nr, modul_messwertansage_nr, telefonnummer_messwertansage, sonstige_nutzer, telefonnummer_hauptnummer, anzeige_schnittstelle_nr, anzeige_parameter_nr) "
              + "SELECT " + (isOracle ? "sd_logger_kommunika_seq.nextval" : "nextval('sd_ap_mgt_logger_kommunika_id_seq')") + ", ?, messsystem_nr, gueltig_von, zugang, uebertragungsweg_nr, modem_nr, router_nr, pegel_push_empfaenger_name, "
              + "pegel_push_empfaenger_ip, daten_quell_ip, daten_quell_name, daten_quell_parameter_nr, modul_messwertansage_nr, telefonnummer_messwertansage, sonstige_nutzer, telefonnummer_hauptnummer, anzeige_schnittstelle_nr, anzeige_parameter_nr "
              + "FROM sd_ap_mgt_logger_kommunika WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_mgt_messgeraet (id, metadaten_id, messsystem_nr, gueltig_von, parameter_nr, bezeichnung_nr, schnittstelle_logger_nr, messbereich_von, messbereich_bis, einbauhoehe_ueber_pegelnull, einbaudatum_druckleitung) "
              + "SELECT " + (isOracle ? "sd_messgeraet_seq.nextval" : "nextval('sd_ap_mgt_messgeraet_id_seq')") + ", ?, messsystem_nr, gueltig_von, parameter_nr, bezeichnung_nr, schnittstelle_logger_nr, messbereich_von, messbereich_bis, "
              + "einbauhoehe_ueber_pegelnull, einbaudatum_druckleitung FROM sd_ap_mgt_messgeraet WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_mgt_messgeraet_kommunika (id, metadaten_id, messsystem_nr, messgeraet_parameter_nr, gueltig_von, zugang, uebertragungsweg_nr, modem_nr, router_nr, pegel_push_empfaenger_name, "
              + "pegel_push_empfaenger_ip, daten_quell_ip, daten_quell_name, daten_quell_parameter_nr, sonstige_nutzer, telefonnummer_hauptnummer, anzeige_schnittstelle_nr, anzeige_parameter_nr) "
              + "SELECT " + (isOracle ? "sd_messgeraet_kommunika_seq.nextval" : "nextval('sd_ap_mgt_messgeraet_kommunika_id_seq')") + ", ?, messsystem_nr, messgeraet_parameter_nr, gueltig_von, zugang, uebertragungsweg_nr, modem_nr, router_nr, "
              + "pegel_push_empfaenger_name, pegel_push_empfaenger_ip, daten_quell_ip, daten_quell_name, daten_quell_parameter_nr, sonstige_nutzer, "
              + "telefonnummer_hauptnummer, anzeige_schnittstelle_nr, anzeige_parameter_nr "
              + "FROM sd_ap_mgt_messgeraet_kommunika WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      // Referenz rows are read in Java rather than copied in one statement, because each new id is
      // needed for sd_referenzen_werte. Only gueltig_von is carried over alongside the new
      // metadata id.
      try (PreparedStatement selectStmt = db.prepareStatement(
          "SELECT id, gueltig_von FROM sd_ap_mgt_referenz WHERE metadaten_id = ?")) {
        selectStmt.setLong(1, oldId);

        try (ResultSet rs = selectStmt.executeQuery()) {
          while (rs.next()) {
            long oldReferenzId = rs.getLong("id");
            Timestamp gueltigVon = rs.getTimestamp("gueltig_von");

            // Insert ausführen und generierte ID holen
            try (PreparedStatement insertStmt = db.prepareStatement(
                "INSERT INTO sd_ap_mgt_referenz (id, metadaten_id, gueltig_von) VALUES ("
                    + (isOracle
                        ? "sd_referenz_seq.nextval"
                        : "nextval('sd_ap_mgt_referenz_id_seq')")
                    + ", ?, ?)",
                new String[] { "id" })) {

              insertStmt.setLong(1, newId);
              insertStmt.setTimestamp(2, gueltigVon);
              insertStmt.executeUpdate();

              // A missing generated key ends the copy with an SQLException naming the template
              // row, since its value rows could not be re-pointed.
              try (ResultSet keys = insertStmt.getGeneratedKeys()) {
                if (keys.next()) {
                  long newReferenzId = keys.getLong(1);
                  idReferenz.put(oldReferenzId, newReferenzId);
                } else {
                  throw new SQLException("No key returned for inserted referenz with id " + oldReferenzId);
                }
              }
            }
          }
        }
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_beobachtungsblatt (id, metadaten_id, gueltig_von) "
              + "SELECT " + (isOracle ? "sd_beobachtungsblatt_seq.nextval" : "nextval('sd_ap_qual_beobachtungsblatt_id_seq')") + ", ?, gueltig_von "
              + "FROM sd_ap_qual_beobachtungsblatt WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_inspektionsfahrt (id, metadaten_id, gueltig_von, durchgefuehrt_von) "
              + "SELECT " + (isOracle ? "sd_inspektionsfahrt_seq.nextval" : "nextval('sd_ap_qual_inspektionsfahrt_id_seq')") + ", ?, gueltig_von, durchgefuehrt_von "
              + "FROM sd_ap_qual_inspektionsfahrt WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_massgeb_gewaesserab (id, metadaten_id, gueltig_von, hydraulisch_oberhalb, hydraulisch_unterhalb, unterhaltung_oberhalb, unterhaltung_unterhalb) "
              + "SELECT " + (isOracle ? "sd_massgeb_gewaesserab_seq.nextval" : "nextval('sd_ap_qual_massgeb_gewaesserab_id_seq')") + ", ?, gueltig_von, hydraulisch_oberhalb, hydraulisch_unterhalb, "
              + "unterhaltung_oberhalb, unterhaltung_unterhalb "
              + "FROM sd_ap_qual_massgeb_gewaesserab WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_pegelschau (id, metadaten_id, gueltig_von, stufe_messeinrichtungen_nr, bewertung_messeinrichtungen,"
              + " stufe_pegelhaus_nr, bewertung_pegelhaus, stufe_seilkrananlage_nr, bewertung_seilkrananlage, stufe_gewaesserunterhaltung_nr,"
              + " bewertung_gewaesserunterhaltung) "
              + "SELECT " + (isOracle ? "sd_pegelschau_seq.nextval" : "nextval('sd_ap_qual_pegelschau_id_seq')") + ", ?, gueltig_von, stufe_messeinrichtungen_nr, bewertung_messeinrichtungen, "
              + "stufe_pegelhaus_nr, bewertung_pegelhaus, stufe_seilkrananlage_nr, bewertung_seilkrananlage, stufe_gewaesserunterhaltung_nr, "
              + "bewertung_gewaesserunterhaltung "
              + "FROM sd_ap_qual_pegelschau WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_probealarme (id, metadaten_id, gueltig_von, hmo_alarm_erfolgreich_nr, weitere_alarme_erfolgreich_nr) "
              + "SELECT " + (isOracle ? "sd_probealarme_seq.nextval" : "nextval('sd_ap_qual_probealarme_id_seq')") + ", ?, gueltig_von, hmo_alarm_erfolgreich_nr, weitere_alarme_erfolgreich_nr "
              + "FROM sd_ap_qual_probealarme WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_relevante_werte (id, metadaten_id, gueltig_von, hpm5_wert, ueberbordung, brueckenunterkante, oberer_plausibler_q_wert, unterer_plausibler_q_wert, oberer_plausibler_w_wert, unterer_plausibler_w_wert) "
              + "SELECT " + (isOracle ? "sd_relevante_werte_seq.nextval" : "nextval('sd_ap_qual_relevante_werte_id_seq')") + ", ?, gueltig_von, hpm5_wert, ueberbordung, brueckenunterkante, oberer_plausibler_q_wert, unterer_plausibler_q_wert, "
              + "oberer_plausibler_w_wert, unterer_plausibler_w_wert "
              + "FROM sd_ap_qual_relevante_werte WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_qual_standortqualitaet (id, metadaten_id, gueltig_von, stufe_niedrigwasser_nr, bewertung_niedrigwasser, stufe_mittelwasser_nr, bewertung_mittelwasser, stufe_hochwasser_nr, bewertung_hochwasser) "
              + "SELECT " + (isOracle ? "sd_standortqualitaet_seq.nextval" : "nextval('sd_ap_qual_standortqualitaet_id_seq')") + ", ?, gueltig_von, stufe_niedrigwasser_nr, bewertung_niedrigwasser, stufe_mittelwasser_nr, bewertung_mittelwasser, "
              + "stufe_hochwasser_nr, bewertung_hochwasser "
              + "FROM sd_ap_qual_standortqualitaet WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_rueckstau (id, metadaten_id, gueltig_von, art_nr) "
              + "SELECT " + (isOracle ? "sd_rueckstau_seq.nextval" : "nextval('sd_ap_rueckstau_id_seq')") + ", ?, gueltig_von, art_nr "
              + "FROM sd_ap_rueckstau WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_ap_verfahranlagen_ska (id, metadaten_id, gueltig_von, typ_nr, antrieb_nr, baujahr, schwimmkoerpergewicht_nr, resttiefe, "
              + "tragseil_vorspannung_nr, tragseil_laenge, tragseil_einbaudatum, hubseil_laenge, hubseil_einbaudatum, katzseil_vorspannung_nr, "
              + "katzseil_laenge, katzseil_einbaudatum, lichte_weite, letzte_sachverstaendigen_pruefung, letzte_sachkundigen_pruefung) "
              + "SELECT " + (isOracle ? "sd_ska_seq.nextval" : "nextval('sd_ap_verfahranlagen_ska_id_seq')") + ", ?, gueltig_von, typ_nr, antrieb_nr, baujahr, "
              + "schwimmkoerpergewicht_nr, resttiefe, tragseil_vorspannung_nr, tragseil_laenge, tragseil_einbaudatum, hubseil_laenge, "
              + "hubseil_einbaudatum, katzseil_vorspannung_nr, katzseil_laenge, katzseil_einbaudatum, lichte_weite, letzte_sachverstaendigen_pruefung, "
              + "letzte_sachkundigen_pruefung "
              + "FROM sd_ap_verfahranlagen_ska WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      // Same row-by-row pattern as for referenz, filling idAlarme for the alarm value rows.
      try (PreparedStatement selectStmt = db.prepareStatement(
          "SELECT id, gueltig_von FROM sd_kd_alarme WHERE metadaten_id = ?")) {
        selectStmt.setLong(1, oldId);

        try (ResultSet rs = selectStmt.executeQuery()) {
          while (rs.next()) {
            long oldAlarmeId = rs.getLong("id");
            Timestamp gueltigVon = rs.getTimestamp("gueltig_von");

            // Insert ausführen und generierte ID holen
            try (PreparedStatement insertStmt = db.prepareStatement(
                "INSERT INTO sd_kd_alarme (id, metadaten_id, gueltig_von) VALUES ("
                    + (isOracle
                        ? "sd_alarme_seq.nextval"
                        : "nextval('sd_kd_alarme_id_seq')")
                    + ", ?, ?)",
                new String[] { "id" })) {

              insertStmt.setLong(1, newId);
              insertStmt.setTimestamp(2, gueltigVon);
              insertStmt.executeUpdate();

              try (ResultSet keys = insertStmt.getGeneratedKeys()) {
                if (keys.next()) {
                  long newAlarmeId = keys.getLong(1);
                  idAlarme.put(oldAlarmeId, newAlarmeId);
                } else {
                  throw new SQLException("No key returned when inserting into sd_kd_alarme for id " + oldAlarmeId);
                }
              }
            }
          }
        }
      }

      // Same pattern again; idAufgaben feeds two child tables.
      try (PreparedStatement selectStmt = db.prepareStatement(
          "SELECT id, gueltig_von FROM sd_kd_aufgaben WHERE metadaten_id = ?")) {
        selectStmt.setLong(1, oldId);

        try (ResultSet rs = selectStmt.executeQuery()) {
          while (rs.next()) {
            long oldAufgabenId = rs.getLong("id");
            Timestamp gueltigVon = rs.getTimestamp("gueltig_von");

            // Insert ausführen und generierte ID holen
            try (PreparedStatement insertStmt = db.prepareStatement(
                "INSERT INTO sd_kd_aufgaben (id, metadaten_id, gueltig_von) VALUES ("
                    + (isOracle
                        ? "sd_aufgaben_seq.nextval"
                        : "nextval('sd_kd_aufgaben_id_seq')")
                    + ", ?, ?)",
                new String[] { "id" })) {

              insertStmt.setLong(1, newId);
              insertStmt.setTimestamp(2, gueltigVon);
              insertStmt.executeUpdate();

              try (ResultSet keys = insertStmt.getGeneratedKeys()) {
                if (keys.next()) {
                  long newAufgabenId = keys.getLong(1);
                  idAufgaben.put(oldAufgabenId, newAufgabenId);
                } else {
                  throw new SQLException("No key returned when inserting into sd_kd_aufgaben for id " + oldAufgabenId);
                }
              }
            }
          }
        }
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_beobachtung (id, metadaten_id, gueltig_von, beobachtung_nr, intervall_nr) "
              + "SELECT " + (isOracle ? "sd_beobachtung_seq.nextval" : "nextval('sd_kd_beobachtung_id_seq')") + ", ?, gueltig_von, beobachtung_nr, intervall_nr "
              + "FROM sd_kd_beobachtung WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      // Picture rows, including image_data, are copied inside the database; this table copies
      // bild_von where the others copy gueltig_von.
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_bilder (id, metadaten_id, bild_von, image_data, urheber, regelungen_bestaetigt, bilder_kategorie_nr) "
              + "SELECT " + (isOracle ? "sd_bilder_seq.nextval" : "nextval('sd_kd_bilder_id_seq')") + ", ?, bild_von, image_data, "
              + "urheber, regelungen_bestaetigt, bilder_kategorie_nr "
              + "FROM sd_kd_bilder WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_geographie (id, metadaten_id, gueltig_von, entfernung_muendung, einzugsgebiet, lage_pegelhaus_nr, gewaesserkennzahl, "
              + "gewaesser_id, stationierung, einzugsgebiet_bundesland, quelle_einzugsgebiet_nr) "
              + "SELECT " + (isOracle ? "sd_geographie_seq.nextval" : "nextval('sd_kd_geographie_id_seq')") + ", ?, gueltig_von, entfernung_muendung, einzugsgebiet, "
              + "lage_pegelhaus_nr, gewaesserkennzahl, gewaesser_id, stationierung, einzugsgebiet_bundesland, quelle_einzugsgebiet_nr "
              + "FROM sd_kd_geographie WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_gw_hydrogeologie (id, metadaten_id, gueltig_von, grundwasserkoerper_nr, hydrostratigraphie_nr, beeinflussung) "
              + "SELECT " + (isOracle ? "sd_gw_hydrogeologie_seq.nextval" : "nextval('sd_kd_grundwasser_hydrogeologie_id_seq')") + ", ?, gueltig_von, grundwasserkoerper_nr, hydrostratigraphie_nr, beeinflussung "
              + "FROM sd_kd_gw_hydrogeologie WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_gw_messstelle (id, metadaten_id, gueltig_von, messtischblattnummer, gelaendeoberkante, messpunkthoehe, "
              + "filteroberkante_unter_mp, filterunterkante_unter_mp) "
              + "SELECT " + (isOracle ? "sd_gw_messstelle_seq.nextval" : "nextval('sd_kd_grundwasser_messstelle_id_seq')") + ", ?, gueltig_von, messtischblattnummer, "
              + "gelaendeoberkante, messpunkthoehe, filteroberkante_unter_mp, filterunterkante_unter_mp "
              + "FROM sd_kd_gw_messstelle WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_hauptwerte_durchfluss (id, metadaten_id, gueltig_von, bezugsperiode_von, bezugsperiode_bis, nq, nq_jahr, mnq, mq, mhq, "
              + "hq, hq_jahr, nnq, nnq_datum, hhq, hhq_datum) "
              + "SELECT " + (isOracle ? "sd_hauptwerte_durchfluss_seq.nextval" : "nextval('sd_kd_hauptwerte_durchfluss_id_seq')") + ", ?, gueltig_von, bezugsperiode_von, "
              + "bezugsperiode_bis, nq, nq_jahr, mnq, mq, mhq, hq, hq_jahr, nnq, nnq_datum, hhq, hhq_datum "
              + "FROM sd_kd_hauptwerte_durchfluss WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_hauptwerte_hw_wiederkehr (id, metadaten_id, gueltig_von, hq2, hq5, hq10, hq20, hq25, hq50, hq100, hq200, hw2, hw5, hw10, hw20, hw25, hw50, hw100, hw200, hq1000, hq2000, hq500) "
              + "SELECT " + (isOracle ? "sd_hw_wiederkehr_seq.nextval" : "nextval('sd_kd_hauptwerte_hw_wiederkehr_id_seq')") + ", ?, gueltig_von, hq2, hq5, hq10, hq20, hq25, hq50, hq100, hq200, "
              + "hw2, hw5, hw10, hw20, hw25, hw50, hw100, hw200, hq1000, hq2000, hq500 "
              + "FROM sd_kd_hauptwerte_hw_wiederkehr WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_hauptwerte_wasserstand (id, metadaten_id, gueltig_von, bezugsperiode_von, bezugsperiode_bis, nw, nw_jahr, mnw, mw, mhw, hw, hw_jahr, nnw, nnw_datum, hhw, hhw_datum) "
              + "SELECT " + (isOracle ? "sd_hauptwerte_wasserstand_seq.nextval" : "nextval('sd_kd_hauptwerte_wasserstand_id_seq')") + ", ?, gueltig_von, bezugsperiode_von, bezugsperiode_bis, nw, nw_jahr, mnw, mw, mhw, hw, hw_jahr, nnw, nnw_datum, hhw, hhw_datum "
              + "FROM sd_kd_hauptwerte_wasserstand WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_kette_vorgaengerhistorie (id, metadaten_id, gueltig_von, vorgaenger_nr, nachfolger_nr) "
              + "SELECT " + (isOracle ? "sd_vorgaengerhistorie_seq.nextval" : "nextval('sd_kd_kette_vorgaengerhistorie_id_seq')") + ", ?, gueltig_von, vorgaenger_nr, nachfolger_nr "
              + "FROM sd_kd_kette_vorgaengerhistorie WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_pegelbau (id, metadaten_id, gueltig_von, pegelbau_nr, pegelschwelle_nr, rampe_nr, niedrigwassermessrinne_nr, "
              + "einschnuerung_nr, sohlebefestigung_nr, uferbefestigung_nr, messsteg_nr, ska_nr) "
              + "SELECT " + (isOracle ? "sd_pegelbau_seq.nextval" : "nextval('sd_kd_pegelbau_id_seq')") + ", ?, gueltig_von, pegelbau_nr, pegelschwelle_nr, rampe_nr, niedrigwassermessrinne_nr, "
              + "einschnuerung_nr, sohlebefestigung_nr, uferbefestigung_nr, messsteg_nr, ska_nr "
              + "FROM sd_kd_pegelbau WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_status (id, metadaten_id, gueltig_von, status, allgemeiner_hinweistext, interne_zusatzinformation, abflussdaten_nr, wasserstandsdaten_nr) "
              + "SELECT " + (isOracle ? "sd_status_seq.nextval" : "nextval('sd_kd_status_id_seq')") + ", ?, gueltig_von, status, allgemeiner_hinweistext, interne_zusatzinformation, abflussdaten_nr, wasserstandsdaten_nr "
              + "FROM sd_kd_status WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      // Besides id and gueltig_von, both system numbers are read, because this insert is built by
      // hand and must carry them.
      try (PreparedStatement selectStmt = db.prepareStatement(
          "SELECT id, gueltig_von, vermessungssystem_nr, vermessungssystem_vermessungsergebnis_nr FROM sd_kd_vermessung_festpunkte WHERE metadaten_id = ?")) {
        selectStmt.setLong(1, oldId);

        try (ResultSet rs = selectStmt.executeQuery()) {
          while (rs.next()) {
            long oldFestpunktId = rs.getLong("id");
            Timestamp gueltigVon = rs.getTimestamp("gueltig_von");
            // getObject with Long.class keeps a SQL NULL as null; getLong would turn it into 0.
            Long vermessungssystemNr = rs.getObject("vermessungssystem_nr", Long.class);
            Long vermessungssystemErgebnisNr = rs.getObject("vermessungssystem_vermessungsergebnis_nr", Long.class);

            // Insert ausführen und generierte ID holen
            try (PreparedStatement insertStmt = db.prepareStatement(
                "INSERT INTO sd_kd_vermessung_festpunkte (id, metadaten_id, gueltig_von, vermessungssystem_nr, vermessungssystem_vermessungsergebnis_nr) VALUES ("
                    + (isOracle
                        ? "sd_festpunkte_seq.nextval"
                        : "nextval('sd_kd_vermessung_festpunkte_id_seq')")
                    + ", ?, ?, ?, ?)",
                new String[] { "id" })) {

              insertStmt.setLong(1, newId);
              insertStmt.setTimestamp(2, gueltigVon);
              // setObject with Types.NUMERIC writes NULL for a null Long, matching the getObject
              // reads above.
              insertStmt.setObject(3, vermessungssystemNr, Types.NUMERIC);
              insertStmt.setObject(4, vermessungssystemErgebnisNr, Types.NUMERIC);
              insertStmt.executeUpdate();

              try (ResultSet keys = insertStmt.getGeneratedKeys()) {
                if (keys.next()) {
                  long newFestpunktId = keys.getLong(1);
                  idFestpunkte.put(oldFestpunktId, newFestpunktId);
                } else {
                  throw new SQLException("No key returned for inserted festpunkt with id " + oldFestpunktId);
                }
              }
            }
          }
        }
      }

      // Nullable columns such as the system numbers pass through the INSERT … SELECT unchanged,
      // NULLs included, without being read into Java.
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_vermessung_nullpunkte (id, metadaten_id, gueltig_von, pegelnullpunkt_vermessungsergebnis, pegelnullpunkt, "
              + "abflussnullpunkt_vermessungsergebnis, abflussnull_vermessungsergebnis_entspricht_w, abstichnullpunkt_vermessungsergebnis, "
              + "vermessungssystem_vermessungsergebnis_nr, abflussnullpunkt, abstichnullpunkt, vermessungssystem_nr) "
              + "SELECT " + (isOracle ? "sd_nullpunkte_seq.nextval" : "nextval('sd_kd_vermessung_nullpunkte_id_seq')") + ", ?, gueltig_von, pegelnullpunkt_vermessungsergebnis, pegelnullpunkt, "
              + "abflussnullpunkt_vermessungsergebnis, abflussnull_vermessungsergebnis_entspricht_w, abstichnullpunkt_vermessungsergebnis, "
              + "vermessungssystem_vermessungsergebnis_nr, abflussnullpunkt, abstichnullpunkt, vermessungssystem_nr "
              + "FROM sd_kd_vermessung_nullpunkte WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_kd_verwaltung (id, metadaten_id, gueltig_von, bearbeitungsgebiet_nr, flussgebiet_nr, landkreis_nr, gebietskennzahl, gemeindekennzahl, betreiber_nr, eigentuemer_nr, gewaesserordnung_nr, flussgebietskennzahl, wsv_id, wrrl_wk, wibas_id) "
              + "SELECT " + (isOracle ? "sd_verwaltung_seq.nextval" : "nextval('sd_kd_verwaltung_id_seq')") + ", ?, gueltig_von, bearbeitungsgebiet_nr, flussgebiet_nr, landkreis_nr, "
              + "gebietskennzahl, gemeindekennzahl, betreiber_nr, eigentuemer_nr, gewaesserordnung_nr, flussgebietskennzahl, wsv_id, wrrl_wk, wibas_id "
              + "FROM sd_kd_verwaltung WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_metadaten_files (id, metadaten_id, file_data) "
              + "SELECT " + (isOracle ? "sd_metadaten_files_seq.nextval" : "nextval('sd_metadaten_files_id_seq')") + ", ?, file_data "
              + "FROM sd_metadaten_files WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }

      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_metadaten_relevanz (id, metadaten_id, relevanz_id) "
              + "SELECT " + (isOracle ? "sd_metadaten_relevanz_seq.nextval" : "nextval('sd_metadaten_relevanz_id_seq')") + ", ?, relevanz_id "
              + "FROM sd_metadaten_relevanz WHERE metadaten_id = ?")) {
        insertStmt.setLong(1, newId);
        insertStmt.setLong(2, oldId);
        insertStmt.executeUpdate();
      }
    }

    // Runs after the loop over all metadata entries, so each map holds the rows of every copied
    // metadata id.
    kopiereAlarmeWerte(db, idAlarme, isOracle);
    kopiereAufgabenHydro(db, idAufgaben, isOracle);
    kopiereAufgabenSonstige(db, idAufgaben, isOracle);
    kopiereFestpunkte(db, idFestpunkte, isOracle);
    kopiereReferenz(db, idReferenz, isOracle);

  }

  /**
   * Copies the value rows of each referenz with one INSERT … SELECT per entry, binding the new id
   * as the constant column and the old id in the WHERE clause; an empty map copies nothing.
   */
  private static void kopiereReferenz(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_referenzen_werte (id, referenz_id, nr, art_nr) "
              + "SELECT " + (isOracle ? "sd_referenzen_werte_seq.nextval" : "nextval('sd_referenzen_werte_id_seq')") + ", ?, nr, art_nr "
              + "FROM sd_referenzen_werte WHERE referenz_id = ?")) {
        insertStmt.setLong(1, entry.getValue());
        insertStmt.setLong(2, entry.getKey());
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Same pattern for sd_festpunkte_werte, keyed by festpunkte_id.
   */
  private static void kopiereFestpunkte(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_festpunkte_werte (id, festpunkte_id, nr, hoehe, rechtswert, hochwert, ostwert, nordwert, massgeblich_nr, hoehe_vermessungsergebnis) "
              + "SELECT " + (isOracle ? "sd_festpunkte_werte_seq.nextval" : "nextval('sd_festpunkte_werte_id_seq')") + ", ?, nr, hoehe, rechtswert, hochwert, ostwert, nordwert, massgeblich_nr, hoehe_vermessungsergebnis "
              + "FROM sd_festpunkte_werte WHERE festpunkte_id = ?")) {
        insertStmt.setLong(1, entry.getValue());
        insertStmt.setLong(2, entry.getKey());
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Same pattern for sd_aufgaben_sonstige, keyed by aufgaben_id.
   */
  private static void kopiereAufgabenSonstige(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_aufgaben_sonstige (id, aufgaben_id, sonstige_nr) "
              + "SELECT " + (isOracle ? "sd_aufgaben_sonstige_seq.nextval" : "nextval('sd_aufgaben_sonstige_id_seq')") + ", ?, sonstige_nr "
              + "FROM sd_aufgaben_sonstige WHERE aufgaben_id = ?")) {
        insertStmt.setLong(1, entry.getValue());
        insertStmt.setLong(2, entry.getKey());
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Same pattern for sd_aufgaben_hydrolog_messnetz; it reads the same aufgaben map as
   * kopiereAufgabenSonstige.
   */
  private static void kopiereAufgabenHydro(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_aufgaben_hydrolog_messnetz (id, aufgaben_id, hydrologisches_messnetz_nr) "
              + "SELECT " + (isOracle ? "sd_aufgaben_hydrologisches_messnetz_seq.nextval" : "nextval('sd_aufgaben_hydrolog_messnetz_id_seq')") + ", ?, hydrologisches_messnetz_nr "
              + "FROM sd_aufgaben_hydrolog_messnetz WHERE aufgaben_id = ?")) {
        insertStmt.setLong(1, entry.getValue());
        insertStmt.setLong(2, entry.getKey());
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Same pattern for sd_alarme_werte, keyed by alarme_id.
   */
  private static void kopiereAlarmeWerte(Connection db, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {
    for (Map.Entry<Long, Long> entry : idMapping.entrySet()) {
      try (PreparedStatement insertStmt = db.prepareStatement(
          "INSERT INTO sd_alarme_werte (id, alarme_id, meldewert, empfaenger, telefonnummer, typ_nr, hmo_nr) "
              + "SELECT " + (isOracle ? "sd_alarme_werte_seq.nextval" : "nextval('sd_alarme_werte_id_seq')") + ", ?, meldewert, empfaenger, telefonnummer, typ_nr, hmo_nr "
              + "FROM sd_alarme_werte WHERE alarme_id = ?")) {
        insertStmt.setLong(1, entry.getValue());
        insertStmt.setLong(2, entry.getKey());
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * Inserts a copy of every sd_metadaten row of the template station for messstelleNummer and
   * records old id → new id in idMapping. The id is read back as the insert's generated key; with
   * no template rows the map stays empty and later steps copy nothing.
   */
  private static void kopiereMetadaten(Connection db, long messstelleNummer, long vorlageMessstelle, Map<Long, Long> idMapping, boolean isOracle) throws SQLException {

    List<Long> sourceIds = ladeMetadatenIds(db, vorlageMessstelle);

    for (Long oldId : sourceIds) {

      // Each template row is re-read by id to fetch the columns that are copied; an id without a
      // row is skipped.
      try (PreparedStatement selectStmt = db.prepareStatement(
          "SELECT erfasst_am, bemerkung, kategorie_id, geaendert_am, ersteller_nr, bearbeiter_nr FROM sd_metadaten WHERE id = ?")) {
        selectStmt.setLong(1, oldId);

        try (ResultSet rs = selectStmt.executeQuery()) {
          if (rs.next()) {
            Timestamp erfasstAm = rs.getTimestamp("erfasst_am");
            String bemerkung = rs.getString("bemerkung");
            // The three number columns are read with getObject so that SQL NULL stays null;
            // setObject with Types.NUMERIC below writes NULL again.
            Long kategorieId = rs.getObject("kategorie_id", Long.class);
            Timestamp geaendertAm = rs.getTimestamp("geaendert_am");
            Long erstellerNr = rs.getObject("ersteller_nr", Long.class);
            Long bearbeiterNr = rs.getObject("bearbeiter_nr", Long.class);

            // The new id comes from the sequence inside the VALUES list; messstelle_nr is bound to
            // the target station, and the other columns keep the template's values. Example:
            // template rows 5 and 9 copied to a new station could yield idMapping {5 → 31, 9 →
            // 32}.
            String insertSql = "INSERT INTO sd_metadaten (id, messstelle_nr, erfasst_am, bemerkung, kategorie_id, geaendert_am, ersteller_nr, bearbeiter_nr) "
                + "VALUES (" + (isOracle ? "SD_METADATEN_SEQ.nextval" : "nextval('sd_metadaten_id_seq')") + ", ?, ?, ?, ?, ?, ?, ?)";

            try (PreparedStatement stmt = db.prepareStatement(insertSql, new String[] { "id" })) {
              stmt.setLong(1, messstelleNummer);
              stmt.setTimestamp(2, erfasstAm);
              stmt.setString(3, bemerkung);
              stmt.setObject(4, kategorieId, Types.NUMERIC);
              stmt.setTimestamp(5, geaendertAm);
              stmt.setObject(6, erstellerNr, Types.NUMERIC);
              stmt.setObject(7, bearbeiterNr, Types.NUMERIC);
              stmt.execute();

              // The new primary key comes back as the generated key.
              try (ResultSet keys = stmt.getGeneratedKeys()) {
                keys.next();
                idMapping.put(oldId, keys.getLong(1));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the ids of all sd_metadaten rows of the template station; the query is finished before
   * any insert starts.
   */
  private static List<Long> ladeMetadatenIds(Connection db, long vorlageMessstelle) throws SQLException {
    List<Long> sourceIds = new ArrayList<>();
    try (PreparedStatement stmt = db.prepareStatement("SELECT id FROM sd_metadaten WHERE messstelle_nr = ?")) {
      stmt.setLong(1, vorlageMessstelle);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sourceIds.add(rs.getLong("id"));
        }
      }
    }
    return sourceIds;
  }

  /**
   * Rebuilds 26 materialized views one after another. The first refresh that fails ends the call
   * with its SQLException, and the remaining views are left unrefreshed.
   */
  private static void aktualisiereMVs(Connection db, boolean isOracle) throws SQLException {
    refreshMaterializedView(db, isOracle, "mv_sd_aufgaben");
    refreshMaterializedView(db, isOracle, "mv_sd_beobachtung");
    refreshMaterializedView(db, isOracle, "mv_sd_funktion");
    refreshMaterializedView(db, isOracle, "mv_sd_geographie");
    refreshMaterializedView(db, isOracle, "mv_sd_gw_hydrogeologie");
    refreshMaterializedView(db, isOracle, "mv_sd_gw_messstelle");
    refreshMaterializedView(db, isOracle, "mv_sd_hauptwerte_durchfluss");
    refreshMaterializedView(db, isOracle, "mv_sd_hauptwerte_wasserstand");
    refreshMaterializedView(db, isOracle, "mv_sd_hw_wiederkehr");
    refreshMaterializedView(db, isOracle, "mv_sd_logger");
    refreshMaterializedView(db, isOracle, "mv_sd_logger_kommunikation");
    refreshMaterializedView(db, isOracle, "mv_sd_massgeb_gewaesserab");
    refreshMaterializedView(db, isOracle, "mv_sd_messgeraet");
    refreshMaterializedView(db, isOracle, "mv_sd_messgeraet_kommunikation");
    refreshMaterializedView(db, isOracle, "mv_sd_nullpunkte");
    refreshMaterializedView(db, isOracle, "mv_sd_pegelbau");
    refreshMaterializedView(db, isOracle, "mv_sd_pegelbezeichnung");
    refreshMaterializedView(db, isOracle, "mv_sd_pegelschau");
    refreshMaterializedView(db, isOracle, "mv_sd_relevante_werte");
    refreshMaterializedView(db, isOracle, "mv_sd_rueckstau");
    refreshMaterializedView(db, isOracle, "mv_sd_ska");
    refreshMaterializedView(db, isOracle, "mv_sd_standortqualitaet");
    refreshMaterializedView(db, isOracle, "mv_sd_status");
    refreshMaterializedView(db, isOracle, "mv_sd_verwaltung");
    refreshMaterializedView(db, isOracle, "mv_sd_vorgaengerhistorie");
    refreshMaterializedView(db, isOracle, "mv_sd_pegeldaten");
  }

  private static void refreshMaterializedView(Connection db, boolean isOracle, String mvName) throws SQLException {
    // On Oracle the view name is bound as the argument of dbms_mview.refresh inside an anonymous
    // block. Otherwise it is concatenated into REFRESH MATERIALIZED VIEW, because a view name
    // cannot be a bind parameter there; for example, "mv_sd_ska" gives REFRESH MATERIALIZED VIEW
    // mv_sd_ska.
    String sql = isOracle ? "BEGIN dbms_mview.refresh(?); END;" : "REFRESH MATERIALIZED VIEW " + mvName;

    try (PreparedStatement stmt = db.prepareStatement(sql)) {
      // Only the Oracle statement has a placeholder, so only it gets a bound value.
      if (isOracle) {
        stmt.setString(1, mvName);
      }
      stmt.execute();
    }
  }

  /**
   * Writes at info level through the shared Logger.
   */
  private static void log(String text) {
    Logger.log().info(text);
  }

  /**
   * Indents the SQL text by two spaces so that it stands apart from the surrounding messages.
   */
  private static void logStatement(String statement) {
    log("  " + statement);
  }
}
