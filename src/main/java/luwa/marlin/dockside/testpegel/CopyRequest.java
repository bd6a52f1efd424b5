package luwa.marlin.dockside.testpegel;

/**
 * Copy the station source onto the test station target.
 */
public record CopyRequest(int source, int target) {
}
