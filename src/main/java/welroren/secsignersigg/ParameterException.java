package welroren.secsignersigg;

/**
 * <p>A wrong or missing parameter, or a step that cannot be done with the parameters given.
 *
 * <p>Besides the error code it tells whether the user may retry the operation.
 */
public class ParameterException extends ConfigException
{
	private static final long serialVersionUID = 20250221001L;

	private final boolean retryable;

	/**
	 * Without a code argument, the code is whatever the ConfigException constructor sets.
	 */
	public ParameterException(boolean retryable, String message)
	{
		super(message);
		// This is fixed at construction and read back through isRetryable.
		this.retryable = retryable;
	}

	public ParameterException(boolean retryable, String message, Throwable cause)
	{
		super(message, cause);
		this.retryable = retryable;
	}

	public ParameterException(int code, boolean retryable, String message)
	{
		super(code, message);
		this.retryable = retryable;
	}

	public boolean isRetryable()
	{
		return retryable;
	}
}
