package luwa.marlin.qmeasurement.domain.protokoll;

import java.util.Optional;

import luwa.marlin.qmeasurement.domain.messstelle.MessstellenVerweis;

/**
 * Where a recording protocol was taken: the station and, where known, its cross-section.
 */
public record Messstelle(MessstellenVerweis messstellenVerweis, Optional<Messquerschnitt> messquerschnitt) {
}
