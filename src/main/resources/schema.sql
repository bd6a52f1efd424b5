-- PostgreSQL schema of the station database: every table, sequence and view that the jobs use.

-- Time series and the station tables without time
create table bemerkung (messtellen_nr bigint, id bigserial primary key, von timestamp,
  bis timestamp, bemerkung text, autor text, geloescht boolean, parameter text);
create table w (messtellen_nr bigint, zeit timestamp, w double precision);
create table w_hand_haupt (messtellen_nr bigint, zeit timestamp, w double precision, status text);
create table w_hand_redundanz (messtellen_nr bigint, zeit timestamp, w double precision,
  status text);
create table w_haupt (messtellen_nr bigint, zeit timestamp, w double precision, status text);
create table w_max (messtellen_nr bigint, zeit timestamp, w double precision);
create table w_max_haupt (messtellen_nr bigint, zeit timestamp, w double precision, status text);
create table w_max_redundanz (messtellen_nr bigint, zeit timestamp, w double precision,
  status text);
create table w_pruefung (messtellen_nr bigint, pruefer text, bemerkung text, von timestamp,
  bis timestamp, zeit timestamp);
create table w_redundanzsystem (messtellen_nr bigint, zeit timestamp, w double precision,
  status text);
create table w_scheitel (messtellen_nr bigint, zeit timestamp, w double precision);
create table w_system_haupt (messtellen_nr bigint, zeit timestamp, w double precision, status text);
create table w_system_redundanz (messtellen_nr bigint, zeit timestamp, w double precision,
  status text);
create table w_temp_reihen (reihen_nr bigint, w double precision, zeit timestamp);
create table w_temp_reihen_definition (id bigserial primary key, messtellen_nr bigint, name text,
  beschreibung text, geloescht boolean);
create table w_updates (messtellen_nr bigint, autor text, typ text, beginn timestamp,
  ende timestamp, zusatz_parameter text, angelegt_am timestamp, aktion text, reihe text,
  werte_vorher text);
create table z_pegelnotiz_haupt (messtellen_nr bigint, zeit timestamp, notiz bigint, notiztext text,
  status text);
create table z_pegelnotiz_redundanz (messtellen_nr bigint, zeit timestamp, notiz bigint,
  notiztext text, status text);
create table am_filter (messtellen_nr bigint);
create table aufloesungen (messtellen_nr bigint, von timestamp, bis timestamp,
  raster_minuten integer);
create table hq_nq_regionalisierung (messtellen_nr bigint, mnq double precision,
  mq double precision, hq5 double precision);
create table q (messtellen_nr bigint, zeit timestamp, q double precision, quelle text);
create table q_hand_haupt (messtellen_nr bigint, zeit timestamp, q double precision, status text);
create table q_hand_redundanz (messtellen_nr bigint, zeit timestamp, q double precision,
  status text);
create table q_haupt (messtellen_nr bigint, zeit timestamp, q double precision, status text);
create table q_max (messtellen_nr bigint, zeit timestamp, q double precision, quelle text);
create table q_max_haupt (messtellen_nr bigint, zeit timestamp, q double precision, status text);
create table q_max_redundanz (messtellen_nr bigint, zeit timestamp, q double precision,
  status text);
create table q_pruefung (messtellen_nr bigint, pruefer text, bemerkung text, von timestamp,
  bis timestamp, zeit timestamp);
create table q_redundanz (messtellen_nr bigint, zeit timestamp, q double precision, status text);
create table q_scheitel (messtellen_nr bigint, zeit timestamp, q double precision, quelle text);
create table q_system_haupt (messtellen_nr bigint, zeit timestamp, q double precision, status text);
create table q_system_redundanz (messtellen_nr bigint, zeit timestamp, q double precision,
  status text);
create table q_temp_reihen (reihen_nr bigint, q double precision, zeit timestamp);
create table q_temp_reihen_definition (id bigserial primary key, messtellen_nr bigint, name text,
  beschreibung text, geloescht boolean);
create table schwellwerte (messtellen_nr bigint, id bigserial primary key, user_id bigint,
  name text, wert double precision, beschreibung text);
create table stuetzpunkte (messtellen_nr bigint, gruppe text, name text, w double precision,
  q double precision);

-- Rating curves
create table ak (id serial primary key, messtellen_nr bigint, kurve text, bemerkung text,
  geloescht_am timestamp, geloescht_von integer, gesperrt_am timestamp, gesperrt_von integer);
create table ak_gueltigkeit (messtellen_nr bigint, kurve integer, zu_kurve integer, von timestamp,
  bis timestamp);
create table ak_pruefung (id serial primary key, messtellen_nr bigint, geprueft_am timestamp,
  geprueft_von integer, geprueft_bis timestamp, kurve integer, bestehen_lassen integer,
  bemerkung text);
create table ak_pruefung_grund (pruefung integer, grund text, datum timestamp, freitext text,
  quelle text);
create table ak_wert (kurve integer, w double precision, q double precision);

-- Master data
create table sd_alarme_werte (id bigserial primary key, alarme_id bigint,
  meldewert double precision, empfaenger text, telefonnummer text, typ_nr bigint, hmo_nr bigint);
create table sd_ap_massnahmen (id bigserial primary key, metadaten_id bigint,
  status_gueltig_von timestamp, status_nr bigint, massnahme_angelegt timestamp, massnahme_nr bigint,
  herkunft_nr bigint, zu_erledigen_bis timestamp, umsetzung_beginn timestamp,
  umsetzung_ende timestamp);
create table sd_ap_mgt_logger (id bigserial primary key, metadaten_id bigint, messsystem_nr bigint,
  gueltig_von timestamp, logger_nr bigint, hersteller_nr bigint, bezeichnung_nr bigint,
  datenuebermittlung_nr bigint, stromversorgung_nr bigint);
create table sd_ap_mgt_logger_kommunika (id bigserial primary key, metadaten_id bigint,
  messsystem_nr bigint, gueltig_von timestamp, zugang text, uebertragungsweg_nr bigint,
  modem_nr bigint, router_nr bigint, pegel_push_empfaenger_name text, pegel_push_empfaenger_ip text,
  daten_quell_ip text, daten_quell_name text, daten_quell_parameter_nr bigint,
  modul_messwertansage_nr bigint, telefonnummer_messwertansage text, sonstige_nutzer text,
  telefonnummer_hauptnummer text, anzeige_schnittstelle_nr bigint, anzeige_parameter_nr bigint);
create table sd_ap_mgt_messgeraet (id bigserial primary key, metadaten_id bigint,
  messsystem_nr bigint, gueltig_von timestamp, parameter_nr bigint, bezeichnung_nr bigint,
  schnittstelle_logger_nr bigint, messbereich_von double precision,
  messbereich_bis double precision, einbauhoehe_ueber_pegelnull double precision,
  einbaudatum_druckleitung timestamp);
create table sd_ap_mgt_messgeraet_kommunika (id bigserial primary key, metadaten_id bigint,
  messsystem_nr bigint, messgeraet_parameter_nr bigint, gueltig_von timestamp, zugang text,
  uebertragungsweg_nr bigint, modem_nr bigint, router_nr bigint, pegel_push_empfaenger_name text,
  pegel_push_empfaenger_ip text, daten_quell_ip text, daten_quell_name text,
  daten_quell_parameter_nr bigint, sonstige_nutzer text, telefonnummer_hauptnummer text,
  anzeige_schnittstelle_nr bigint, anzeige_parameter_nr bigint);
create table sd_ap_mgt_referenz (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp);
create table sd_ap_qual_beobachtungsblatt (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp);
create table sd_ap_qual_inspektionsfahrt (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, durchgefuehrt_von text);
create table sd_ap_qual_massgeb_gewaesserab (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, hydraulisch_oberhalb text, hydraulisch_unterhalb text,
  unterhaltung_oberhalb text, unterhaltung_unterhalb text);
create table sd_ap_qual_pegelschau (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, stufe_messeinrichtungen_nr bigint, bewertung_messeinrichtungen text,
  stufe_pegelhaus_nr bigint, bewertung_pegelhaus text, stufe_seilkrananlage_nr bigint,
  bewertung_seilkrananlage text, stufe_gewaesserunterhaltung_nr bigint,
  bewertung_gewaesserunterhaltung text);
create table sd_ap_qual_probealarme (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, hmo_alarm_erfolgreich_nr bigint, weitere_alarme_erfolgreich_nr bigint);
create table sd_ap_qual_relevante_werte (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, hpm5_wert double precision, ueberbordung double precision,
  brueckenunterkante double precision, oberer_plausibler_q_wert double precision,
  unterer_plausibler_q_wert double precision, oberer_plausibler_w_wert double precision,
  unterer_plausibler_w_wert double precision);
create table sd_ap_qual_standortqualitaet (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, stufe_niedrigwasser_nr bigint, bewertung_niedrigwasser text,
  stufe_mittelwasser_nr bigint, bewertung_mittelwasser text, stufe_hochwasser_nr bigint,
  bewertung_hochwasser text);
create table sd_ap_rueckstau (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp,
  art_nr bigint);
create table sd_ap_verfahranlagen_ska (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, typ_nr bigint, antrieb_nr bigint, baujahr integer,
  schwimmkoerpergewicht_nr bigint, resttiefe double precision, tragseil_vorspannung_nr bigint,
  tragseil_laenge double precision, tragseil_einbaudatum timestamp, hubseil_laenge double precision,
  hubseil_einbaudatum timestamp, katzseil_vorspannung_nr bigint, katzseil_laenge double precision,
  katzseil_einbaudatum timestamp, lichte_weite double precision,
  letzte_sachverstaendigen_pruefung timestamp, letzte_sachkundigen_pruefung timestamp);
create table sd_aufgaben_hydrolog_messnetz (id bigserial primary key, aufgaben_id bigint,
  hydrologisches_messnetz_nr bigint);
create table sd_aufgaben_sonstige (id bigserial primary key, aufgaben_id bigint,
  sonstige_nr bigint);
create table sd_festpunkte_werte (id bigserial primary key, festpunkte_id bigint, nr bigint,
  hoehe double precision, rechtswert double precision, hochwert double precision,
  ostwert double precision, nordwert double precision, massgeblich_nr bigint,
  hoehe_vermessungsergebnis double precision);
create table sd_geographie_karten (geographie_id bigint);
create table sd_kd_alarme (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp);
create table sd_kd_aufgaben (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp);
create table sd_kd_beobachtung (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, beobachtung_nr bigint, intervall_nr bigint);
create table sd_kd_bilder (id bigserial primary key, metadaten_id bigint, bild_von timestamp,
  image_data bytea, urheber text, regelungen_bestaetigt boolean, bilder_kategorie_nr bigint);
create table sd_kd_geographie (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp,
  entfernung_muendung double precision, einzugsgebiet double precision, lage_pegelhaus_nr bigint,
  gewaesserkennzahl text, gewaesser_id bigint, stationierung double precision,
  einzugsgebiet_bundesland text, quelle_einzugsgebiet_nr bigint);
create sequence sd_kd_grundwasser_hydrogeologie_id_seq;
create table sd_kd_gw_hydrogeologie (
  id bigint primary key default nextval('sd_kd_grundwasser_hydrogeologie_id_seq'),
  metadaten_id bigint, gueltig_von timestamp, grundwasserkoerper_nr bigint,
  hydrostratigraphie_nr bigint, beeinflussung text);
create sequence sd_kd_grundwasser_messstelle_id_seq;
create table sd_kd_gw_messstelle (
  id bigint primary key default nextval('sd_kd_grundwasser_messstelle_id_seq'), metadaten_id bigint,
  gueltig_von timestamp, messtischblattnummer text, gelaendeoberkante double precision,
  messpunkthoehe double precision, filteroberkante_unter_mp double precision,
  filterunterkante_unter_mp double precision);
create table sd_kd_hauptwerte_durchfluss (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, bezugsperiode_von timestamp, bezugsperiode_bis timestamp,
  nq double precision, nq_jahr integer, mnq double precision, mq double precision,
  mhq double precision, hq double precision, hq_jahr integer, nnq double precision,
  nnq_datum timestamp, hhq double precision, hhq_datum timestamp);
create table sd_kd_hauptwerte_hw_wiederkehr (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, hq2 double precision, hq5 double precision, hq10 double precision,
  hq20 double precision, hq25 double precision, hq50 double precision, hq100 double precision,
  hq200 double precision, hw2 double precision, hw5 double precision, hw10 double precision,
  hw20 double precision, hw25 double precision, hw50 double precision, hw100 double precision,
  hw200 double precision, hq1000 double precision, hq2000 double precision, hq500 double precision);
create table sd_kd_hauptwerte_wasserstand (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, bezugsperiode_von timestamp, bezugsperiode_bis timestamp,
  nw double precision, nw_jahr integer, mnw double precision, mw double precision,
  mhw double precision, hw double precision, hw_jahr integer, nnw double precision,
  nnw_datum timestamp, hhw double precision, hhw_datum timestamp);
create table sd_kd_kette_vorgaengerhistorie (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, vorgaenger_nr bigint, nachfolger_nr bigint);
create table sd_kd_pegelbau (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp,
  pegelbau_nr bigint, pegelschwelle_nr bigint, rampe_nr bigint, niedrigwassermessrinne_nr bigint,
  einschnuerung_nr bigint, sohlebefestigung_nr bigint, uferbefestigung_nr bigint,
  messsteg_nr bigint, ska_nr bigint);
create table sd_kd_status (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp,
  status text, allgemeiner_hinweistext text, interne_zusatzinformation text, abflussdaten_nr bigint,
  wasserstandsdaten_nr bigint);
create table sd_kd_vermessung_festpunkte (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, vermessungssystem_nr bigint,
  vermessungssystem_vermessungsergebnis_nr bigint);
create table sd_kd_vermessung_nullpunkte (id bigserial primary key, metadaten_id bigint,
  gueltig_von timestamp, pegelnullpunkt_vermessungsergebnis double precision,
  pegelnullpunkt double precision, abflussnullpunkt_vermessungsergebnis double precision,
  abflussnull_vermessungsergebnis_entspricht_w boolean,
  abstichnullpunkt_vermessungsergebnis double precision,
  vermessungssystem_vermessungsergebnis_nr bigint, abflussnullpunkt double precision,
  abstichnullpunkt double precision, vermessungssystem_nr bigint);
create table sd_kd_verwaltung (id bigserial primary key, metadaten_id bigint, gueltig_von timestamp,
  bearbeitungsgebiet_nr bigint, flussgebiet_nr bigint, landkreis_nr bigint, gebietskennzahl text,
  gemeindekennzahl text, betreiber_nr bigint, eigentuemer_nr bigint, gewaesserordnung_nr bigint,
  flussgebietskennzahl text, wsv_id text, wrrl_wk text, wibas_id text);
create table sd_logger_push_empfaenger (logger_kommunikation_id bigint);
create table sd_messgeraet_push_empfaenger (messgeraet_kommunikation_id bigint);
create table sd_metadaten (id bigserial primary key, messstelle_nr bigint, erfasst_am timestamp,
  bemerkung text, kategorie_id bigint, geaendert_am timestamp, ersteller_nr bigint,
  bearbeiter_nr bigint);
create table sd_metadaten_files (id bigserial primary key, metadaten_id bigint, file_data bytea);
create table sd_metadaten_relevanz (id bigserial primary key, metadaten_id bigint,
  relevanz_id bigint);
create table sd_referenzen_werte (id bigserial primary key, referenz_id bigint, nr bigint,
  art_nr bigint);

-- Materialized views that the master data copy refreshes
create materialized view mv_sd_aufgaben as select * from sd_kd_aufgaben;
create materialized view mv_sd_beobachtung as select * from sd_kd_beobachtung;
create materialized view mv_sd_funktion as select * from sd_metadaten;
create materialized view mv_sd_geographie as select * from sd_kd_geographie;
create materialized view mv_sd_gw_hydrogeologie as select * from sd_kd_gw_hydrogeologie;
create materialized view mv_sd_gw_messstelle as select * from sd_kd_gw_messstelle;
create materialized view mv_sd_hauptwerte_durchfluss as select * from sd_kd_hauptwerte_durchfluss;
create materialized view mv_sd_hauptwerte_wasserstand as select * from sd_kd_hauptwerte_wasserstand;
create materialized view mv_sd_hw_wiederkehr as select * from sd_kd_hauptwerte_hw_wiederkehr;
create materialized view mv_sd_logger as select * from sd_ap_mgt_logger;
create materialized view mv_sd_logger_kommunikation as select * from sd_ap_mgt_logger_kommunika;
create materialized view mv_sd_massgeb_gewaesserab as select * from sd_ap_qual_massgeb_gewaesserab;
create materialized view mv_sd_messgeraet as select * from sd_ap_mgt_messgeraet;
create materialized view mv_sd_messgeraet_kommunikation as select * from sd_ap_mgt_messgeraet_kommunika;
create materialized view mv_sd_nullpunkte as select * from sd_kd_vermessung_nullpunkte;
create materialized view mv_sd_pegelbau as select * from sd_kd_pegelbau;
create materialized view mv_sd_pegelbezeichnung as select * from sd_metadaten;
create materialized view mv_sd_pegelschau as select * from sd_ap_qual_pegelschau;
create materialized view mv_sd_relevante_werte as select * from sd_ap_qual_relevante_werte;
create materialized view mv_sd_rueckstau as select * from sd_ap_rueckstau;
create materialized view mv_sd_ska as select * from sd_ap_verfahranlagen_ska;
create materialized view mv_sd_standortqualitaet as select * from sd_ap_qual_standortqualitaet;
create materialized view mv_sd_status as select * from sd_kd_status;
create materialized view mv_sd_verwaltung as select * from sd_kd_verwaltung;
create materialized view mv_sd_vorgaengerhistorie as select * from sd_kd_kette_vorgaengerhistorie;
create materialized view mv_sd_pegeldaten as select * from sd_metadaten;

-- Users and their settings
create schema ohyd;
create table ohyd.users (id bigserial primary key, username text);
create table ohyd.saved_filters (user_id bigint);
create table settings (user_id bigint);
create table station_settings (user_id bigint);

-- Discharge measurements with their verticals, results and recording protocol
create table abflussmessung (id bigserial primary key, messtellen_nr bigint,
  messzeitpunkt timestamp);
create table abflussmessung_lotrechte (abflussmessung_id bigint, position double precision,
  tiefe double precision, geschwindigkeit double precision);
create table abflussmessung_ergebnisse (abflussmessung_id bigint primary key,
  abfluss double precision, wasserstand double precision);
create table erfassungsprotokoll (abflussmessung_id bigint primary key, messtellen_nr bigint,
  messquerschnitt text, messbeginn timestamp, messende timestamp);
