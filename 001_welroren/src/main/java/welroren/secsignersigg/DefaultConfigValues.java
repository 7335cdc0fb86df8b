package welroren.secsignersigg;

import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

/**
 * <p>The server's settings, read from its settings file (Java properties) at start.
 *
 * <p>Typed getters read the keys the server knows; a key that is not set gives the getter's
 * default.
 */
public class DefaultConfigValues
{
	/** The directory of the server's files (keys, database, temporary files). */
	public static final String DATA_DIRECTORY = "secsignidportal.datadirectory";
	/** The directory of temporary files; "tmp" below the data directory unless set. */
	public static final String TEMP_DIRECTORY = "secsignidportal.tempdirectory";
	/** The log level, a java.util.logging level name. */
	public static final String LOG_LEVEL = "secsignidportal.loglevel";
	/** The JDBC URL of the database; an H2 file "welroren" in the data directory unless set. */
	public static final String DATABASE_URL = "secsignidportal.database.url";
	/** The SMTP sign condition an org gets by default; none unless set. */
	public static final String DEFAULT_SIGN_CONDITION = "secsignidportal.smtp.sign.defaultcondition";
	/** Whether that default condition is mandatory; false unless set. */
	public static final String SIGN_CONDITION_MANDATORY = "secsignidportal.smtp.sign.conditionmandatory";
	/** The URL of the timestamp server for signature timestamps; none unless set. */
	public static final String OVERSIG_TIMESTAMP_SERVER_URL = "oversig.timestampserver.url";

	private final Properties properties;

	public DefaultConfigValues(Properties properties)
	{
		this.properties = new Properties();
		this.properties.putAll(properties);
	}

	public String getProperty(String key)
	{
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * @throws NumberFormatException if the value is set but not a number
	 */
	public int getIntProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * The settings sorted by key, with the values of keys naming a password, secret or key
	 * masked, for the log.
	 */
	public TreeMap<String, String> describe()
	{
		TreeMap<String, String> sorted = new TreeMap<>();
		for (String key : properties.stringPropertyNames())
		{
			String lower = key.toLowerCase();
			boolean hidden = lower.contains("password") || lower.contains("secret") || lower.endsWith("key");
			sorted.put(key, hidden ? "****" : getProperty(key));
		}
		return sorted;
	}

	public String getDataDirectory()
	{
		return getProperty(DATA_DIRECTORY, "data");
	}

	public String getTempDirectory()
	{
		return getProperty(TEMP_DIRECTORY, new File(getDataDirectory(), "tmp").getPath());
	}

	public String getDatabaseUrl()
	{
		return getProperty(DATABASE_URL, "jdbc:h2:" + new File(getDataDirectory(), "welroren").getAbsolutePath());
	}

	public String getDefaultSignCondition()
	{
		return getProperty(DEFAULT_SIGN_CONDITION);
	}

	public boolean isSignConditionMandatory()
	{
		return getBooleanProperty(SIGN_CONDITION_MANDATORY, false);
	}

	public String getOversigTimeStampServerUrl()
	{
		return getProperty(OVERSIG_TIMESTAMP_SERVER_URL);
	}
}
