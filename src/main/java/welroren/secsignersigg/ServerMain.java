package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import welroren.bo.OrgSchedule;
import welroren.bo.SchedulePeriod;

/**
 * <p>Starts the server: reads the settings, installs the server's {@link RequestContext}, prepares
 * the service registries and runs until the process is stopped.
 *
 * <p>Usage: {@code ServerMain [settings-file]}; without a file the shipped settings
 * (server.properties on the class path) are read.
 */
public final class ServerMain
{
	/** The shipped settings on the class path. */
	public static final String DEFAULT_SETTINGS = "server.properties";

	/** The database schema on the class path. */
	static final String SCHEMA = "schema.sql";

	private static boolean initialized;

	/**
	 * A connection held open while the server runs: H2 closes a database with its last
	 * connection, and a second process (AUTO_SERVER) would then open the file on its own.
	 */
	private static Connection database;

	private final CountDownLatch stopped = new CountDownLatch(1);

	private ServerMain()
	{
	}

	public static void main(String[] args) throws Exception
	{
		ServerMain server = new ServerMain();
		// The context comes first, because the REST server, the schedulers and the portal all take
		// it.
		RequestContext context = server.start(loadSettings(args.length > 0 ? args[0] : null));
		RestServer rest = RestServer.start(context, context.getConfiguration().getHttpPort());
		List<SchedulerThread> schedulers = startSchedulers(context);
		PortalServer portal = startPortal(context);
		// The hook stops the REST server, the schedulers and the portal, which is null when it was
		// not started. Then it releases main's wait.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			rest.stop();
			schedulers.forEach(SchedulerThread::requestStop);
			if (portal != null)
			{
				portal.stop();
			}
			server.stop();
		}, "shutdown"));
		// This blocks main until the shutdown hook calls stop.
		server.stopped.await();
	}

	/**
	 * Starts the portal document service on the port of the settings, if the settings name the ID
	 * server its users log in with; else the server runs without it.
	 */
	static PortalServer startPortal(RequestContext context) throws ConfigException, IOException
	{
		// Without an ID server there is no SecPkiApi, and the server runs without the portal.
		if (context.getSecPkiApi() == null)
		{
			Log.warn("The portal document service is not started: the settings name no ID server (" + DefaultConfigValues.ID_SERVER_URL + ").");
			return null;
		}
		// The port is 8090 when PortalServer.PORT is not set.
		return PortalServer.start(context, context.getConfiguration().getIntProperty(PortalServer.PORT, 8090));
	}

	/**
	 * Reads the settings file, or the shipped settings when the path is null.
	 */
	static Properties loadSettings(String path) throws IOException
	{
		Properties properties = new Properties();
		if (path != null)
		{
			try (InputStream in = new FileInputStream(new File(path)))
			{
				properties.load(in);
			}
			Log.info("Read the settings from " + new File(path).getAbsolutePath());
		}
		else
		{
			try (InputStream in = ServerMain.class.getClassLoader().getResourceAsStream(DEFAULT_SETTINGS))
			{
				if (in == null)
				{
					throw new IOException("The shipped settings " + DEFAULT_SETTINGS + " are not on the class path.");
				}
				properties.load(in);
			}
			Log.info("Read the shipped settings " + DEFAULT_SETTINGS);
		}
		return properties;
	}

	/**
	 * Installs the context made from the settings and prepares the registries of this thread.
	 */
	static RequestContext start(Properties settings) throws ConfigException
	{
		DefaultConfigValues configuration = new DefaultConfigValues(settings);
		String level = configuration.getProperty(DefaultConfigValues.LOG_LEVEL);
		if (level != null && !level.isEmpty())
		{
			Log.setLevel(level);
		}
		for (Map.Entry<String, String> e : configuration.describe().entrySet())
		{
			Log.info("Setting " + e.getKey() + " = " + e.getValue());
		}

		File dataDirectory = new File(configuration.getDataDirectory());
		File tempDirectory = new File(configuration.getTempDirectory());
		// && binds tighter than ||, so this fails when either directory is missing and cannot be
		// created.
		if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs() || !tempDirectory.isDirectory() && !tempDirectory.mkdirs())
		{
			throw new ConfigException("Cannot create the data directory " + dataDirectory.getAbsolutePath() + " or the temporary directory " + tempDirectory.getAbsolutePath());
		}

		RequestContext context = new RequestContext(configuration);
		// The context is installed before the schema and the initialisers run, so code that reads
		// RequestContext.current() finds it.
		RequestContext.install(context);
		applySchema(context);
		initialize();
		// initThread prepares the registry of this thread, so the context must be registered after
		// it.
		ServiceLocator.getInstance().initThread();
		ServiceLocator.getInstance().register(RequestContext.class, context);
		Log.info("The server has started with the data directory " + dataDirectory.getAbsolutePath());
		return context;
	}

	/**
	 * Starts a scheduler thread for each schedule of the orgs' workflow jobs (reminders, lock
	 * release; see {@link WorkflowScheduleRunner}) that has periods: it runs the jobs at the
	 * schedule's times.
	 */
	static List<SchedulerThread> startSchedulers(RequestContext context) throws ConfigException, SQLException
	{
		List<SchedulerThread> threads = new ArrayList<>();
		try (Connection connection = context.openConnection())
		{
			Set<Long> scheduleIds = new TreeSet<>();
			for (OrgSchedule schedule : new ScheduleService(context, null).find(new OrgSchedule(), connection))
			{
				// Only reminder and lock schedules are used. The TreeSet keeps a schedule that
				// several orgs share only once and starts the schedules in id order.
				if (new WorkflowReminderScheduleType().getExtraData().equals(schedule.getExtraData())
					|| new WorkflowLockScheduleType().getExtraData().equals(schedule.getExtraData()))
				{
					scheduleIds.add(schedule.getScheduleId());
				}
			}
			for (Long scheduleId : scheduleIds)
			{
				SchedulePeriod pattern = new SchedulePeriod();
				pattern.setScheduleId(scheduleId);
				SchedulePeriodSet periods = new SchedulePeriodSet();
				periods.addAll(new SchedulePeriodDao(context, null).find(pattern, connection));
				// A schedule without periods gets no thread.
				if (periods.isEmpty())
				{
					continue;
				}
				SchedulerThread thread = new SchedulerThread("workflow-" + scheduleId, new WorkflowScheduleRunner(context, scheduleId));
				thread.setName("scheduler-workflow-" + scheduleId);
				// As daemons, these threads do not keep the JVM alive by themselves.
				thread.setDaemon(true);
				thread.configure(periods, 1000L);
				thread.start();
				threads.add(thread);
			}
		}
		return threads;
	}

	/**
	 * Opens the database, which stays open while the server runs, and creates the tables of the
	 * schema that it does not have yet (each statement of the schema is "CREATE ... IF NOT EXISTS").
	 */
	static void applySchema(RequestContext context) throws ConfigException
	{
		try (InputStream in = ServerMain.class.getClassLoader().getResourceAsStream(SCHEMA))
		{
			if (in == null)
			{
				throw new ConfigException("The database schema " + SCHEMA + " is not on the class path.");
			}
			// Comment lines are removed before splitting on ';', so a ';' inside a comment does
			// not split a statement. The schema must have no ';' inside a statement.
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
			// This connection is not closed here. It stays open while the process runs, as the
			// field requires.
			database = context.openConnection();
			try (Statement statement = database.createStatement())
			{
				for (String sql : script.split(";"))
				{
					if (!sql.isBlank())
					{
						statement.execute(sql);
					}
				}
				database.commit();
			}
		}
		catch (IOException | SQLException e)
		{
			throw new ConfigException("Cannot apply the database schema to " + context.getConfiguration().getDatabaseUrl() + ": " + e.getMessage(), e);
		}
		Log.info("The database " + context.getConfiguration().getDatabaseUrl() + " has the schema " + SCHEMA);
	}

	/**
	 * Runs the one-off initialisers, once per process: the config inheritance.
	 */
	private static synchronized void initialize()
	{
		// The flag is read and set under the class lock, so repeated start calls run the
		// initialiser only once.
		if (!initialized)
		{
			OrgConfigInheritance.initialize();
			initialized = true;
		}
	}

	/**
	 * Prepares the current thread to serve a request: a new request registry holding the server's
	 * context and a new database connection, which is returned (its user commits and closes it).
	 */
	static Connection openRequest(RequestContext context) throws SQLException
	{
		// Each request gets a new registry, so nothing registered for an earlier request on the
		// same thread is seen again.
		ServiceLocator.getInstance().initThread();
		ServiceLocator.getInstance().register(RequestContext.class, context);
		Connection connection = context.openConnection();
		ServiceLocator.getInstance().register(Connection.class, connection);
		return connection;
	}

	private void stop()
	{
		Log.info("The server is stopping.");
		// This releases the await in main.
		stopped.countDown();
	}
}
