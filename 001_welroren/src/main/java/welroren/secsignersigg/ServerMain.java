package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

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

	private final CountDownLatch stopped = new CountDownLatch(1);

	private ServerMain()
	{
	}

	public static void main(String[] args) throws Exception
	{
		ServerMain server = new ServerMain();
		server.start(loadSettings(args.length > 0 ? args[0] : null));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "shutdown"));
		server.stopped.await();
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
		if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs() || !tempDirectory.isDirectory() && !tempDirectory.mkdirs())
		{
			throw new ConfigException("Cannot create the data directory " + dataDirectory.getAbsolutePath() + " or the temporary directory " + tempDirectory.getAbsolutePath());
		}

		RequestContext context = new RequestContext(configuration);
		RequestContext.install(context);
		ServiceLocator.getInstance().initThread();
		ServiceLocator.getInstance().register(RequestContext.class, context);
		Log.info("The server has started with the data directory " + dataDirectory.getAbsolutePath());
		return context;
	}

	private void stop()
	{
		Log.info("The server is stopping.");
		stopped.countDown();
	}
}
