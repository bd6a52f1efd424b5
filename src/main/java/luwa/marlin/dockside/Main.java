/*
 * Reads the database settings from the environment, builds a PostgreSQL data source and passes it
 * with the arguments to run, which picks one job by the first argument and the argument count. An
 * unknown argument list, or a number that does not parse, prints the usage and exits with status
 * 2.
 */
package luwa.marlin.dockside;

import java.sql.Connection;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

import luwa.marlin.dockside.schulungspegel.Vorbereitung;
import luwa.marlin.dockside.testpegel.CopyRequest;
import luwa.marlin.dockside.testpegel.CopyToTestStation;

/**
 * Runs one job against the database named by the environment variables DOCKSIDE_DB_URL,
 * DOCKSIDE_DB_USER and DOCKSIDE_DB_PASSWORD.
 */
public class Main {
	private static final String USAGE = "Aufruf: copy QUELLE ZIEL | reset | template VORLAGE VON BIS";

	public static void main(String[] args) throws Exception {
		String url = System.getenv("DOCKSIDE_DB_URL");
		if (url == null) {
			System.err.println("DOCKSIDE_DB_URL ist nicht gesetzt");
			System.exit(2);
		}
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(url);
		dataSource.setUser(System.getenv("DOCKSIDE_DB_USER"));
		dataSource.setPassword(System.getenv("DOCKSIDE_DB_PASSWORD"));
		boolean ok;
		try {
			// run itself throws NumberFormatException for input such as "copy abc 200"; catching
			// it here makes that a wrong argument list, so the usage is printed instead of a stack
			// trace.
			ok = run(dataSource, args);
		} catch (NumberFormatException e) {
			ok = false;
		}
		if (!ok) {
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	/** Returns false, having done nothing, when the arguments name no job. */
	static boolean run(DataSource dataSource, String[] args) throws Exception {
		// With no arguments the job name matches no branch below, so run returns false.
		String job = args.length == 0 ? "" : args[0];
		if (job.equals("copy") && args.length == 3) {
			// Only the copy job gets an open connection, which closes when copy returns; the other
			// jobs get the data source itself.
			try (Connection connection = dataSource.getConnection()) {
				CopyToTestStation.copy(connection, new CopyRequest(Integer.parseInt(args[1]), Integer.parseInt(args[2])));
			}
		} else if (job.equals("reset") && args.length == 1) {
			new Vorbereitung(dataSource).zurücksetzen();
		} else if (job.equals("template") && args.length == 4) {
			new Vorbereitung(dataSource).ausVorlageKopieren(Long.parseLong(args[1]), Long.parseLong(args[2]), Long.parseLong(args[3]));
		} else {
			return false;
		}
		return true;
	}
}
