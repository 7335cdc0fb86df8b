package welroren.secsignersigg;

/**
 * <p>Checked exception for a failed authentication or a refused change of credentials.
 *
 * <p>The code is the authentication error number (0 unless given).
 */
public class AuthException extends Exception
{
	private static final long serialVersionUID = 20250221001L;

	/**
	 * The code is 0 for an exception made without one.
	 */
	private final int code;

	public AuthException(String message)
	{
		this(message, 0, null);
	}

	public AuthException(String message, int code)
	{
		this(message, code, null);
	}

	public AuthException(String message, int code, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
