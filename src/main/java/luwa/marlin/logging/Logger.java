package luwa.marlin.logging;

import java.util.logging.Level;

/**
 * The application log. Messages go through java.util.logging, whose default handler prints them
 * to the console.
 */
public class Logger {
	/**
	 * There is one shared instance, and every message goes to the JDK logger named luwa.marlin,
	 * whose settings decide what is printed.
	 */
	private static final Logger instance = new Logger();

	private final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("luwa.marlin");

	public static Logger log() {
		return instance;
	}

	public void info(String message) {
		delegate.info(message);
	}

	public void error(String message) {
		delegate.severe(message);
	}

	public void error(Exception e) {
		delegate.log(Level.SEVERE, e.getMessage(), e);
	}
}
