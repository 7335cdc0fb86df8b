package welroren.secsignersigg;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Properties;
import java.util.UUID;

/**
 * Starts the server on a new in-memory database for the tests of the bean packages and opens a
 * request on the test's thread.
 */
public final class BeanTestServer
{
	private BeanTestServer()
	{
	}

	public static Connection start(Path dataDirectory) throws Exception
	{
		return start(dataDirectory, new Properties());
	}

	/**
	 * Starts the server with the settings, to which it adds the data directory and the database.
	 */
	public static Connection start(Path dataDirectory, Properties settings) throws Exception
	{
		// The caller's settings are changed in place before the server reads them.
		settings.setProperty(DefaultConfigValues.DATA_DIRECTORY, dataDirectory.toString());
		// A random name gives each start its own database, and DB_CLOSE_DELAY=-1 keeps it while
		// the JVM runs, even with no connection open.
		settings.setProperty(DefaultConfigValues.DATABASE_URL, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		return ServerMain.openRequest(ServerMain.start(settings));
	}
}
