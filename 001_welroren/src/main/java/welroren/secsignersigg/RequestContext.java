package welroren.secsignersigg;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * <p>The server's context: its settings and the resources that every request shares. One is
 * made at start ({@link ServerMain}) and installed; {@link #current()} returns it from any thread.
 */
public class RequestContext
{
	private static volatile RequestContext current;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final DefaultConfigValues configuration;

	public RequestContext(DefaultConfigValues configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * Makes the context the one that {@link #current()} returns.
	 */
	public static void install(RequestContext context)
	{
		current = context;
	}

	/**
	 * @throws IllegalStateException if the server has not installed its context
	 */
	public static RequestContext current()
	{
		RequestContext context = current;
		if (context == null)
		{
			throw new IllegalStateException("The server's request context is not installed. Was the server started?");
		}
		return context;
	}

	/**
	 * The server's source of secure random numbers.
	 */
	public static SecureRandom secureRandom()
	{
		return RANDOM;
	}

	public DefaultConfigValues getConfiguration()
	{
		return configuration;
	}

	public DefaultConfigValues getConfig()
	{
		return configuration;
	}

	/**
	 * Opens a connection to the server's database (the settings' JDBC URL). It does not commit
	 * each statement: its user commits or rolls back, and closes it.
	 */
	public ConnectionWrapper openConnection() throws SQLException
	{
		Connection connection = DriverManager.getConnection(configuration.getDatabaseUrl());
		connection.setAutoCommit(false);
		return ConnectionWrapper.wrap(connection);
	}
}
