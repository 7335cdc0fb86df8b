package welroren.secsignersigg;

/**
 * <p>Checked exception for failures in configuration, storage and the server's own operations.
 *
 * <p>Carries a numeric error code (0 unless given) and, for PIN errors, the retries left (-1 unless
 * given).
 */
public class ConfigException extends Exception
{
	/**
	 * Bump only when the serialized fields change.
	 */
	private static final long serialVersionUID = 20250221001L;

	private final int code;
	private final int retries;

	public ConfigException(String message)
	{
		// A code of 0 and retries of -1 mean "not given".
		this(0, message, null, -1);
	}

	public ConfigException(String message, Throwable cause)
	{
		this(0, message, cause, -1);
	}

	public ConfigException(int code, String message)
	{
		this(code, message, null, -1);
	}

	public ConfigException(int code, String message, Throwable cause)
	{
		this(code, message, cause, -1);
	}

	public ConfigException(int code, String message, int retries)
	{
		this(code, message, null, retries);
	}

	/**
	 * Retries can be set only through the code-and-retries constructor, never together with a
	 * cause.
	 */
	private ConfigException(int code, String message, Throwable cause, int retries)
	{
		super(message, cause);
		this.code = code;
		this.retries = retries;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * getCode, getErrorCode and getStatusCode all return the same value.
	 */
	public int getErrorCode()
	{
		return code;
	}

	/**
	 * The code; for a failed HTTP request, its HTTP status.
	 */
	public int getStatusCode()
	{
		return code;
	}

	/**
	 * The retries left, or -1 if not known.
	 */
	public int getRetries()
	{
		return retries;
	}
}
