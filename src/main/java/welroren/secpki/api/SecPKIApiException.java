package welroren.secpki.api;

/**
 * <p>A call of the SecPKI API failed: the ID server refused it with a status (e.g. 4200: the SecSign
 * ID does not exist), or could not be reached (status {@link #UNREACHABLE}).
 */
public class SecPKIApiException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The status of a call that reached no ID server or got no readable answer. */
	public static final int UNREACHABLE = -1;

	private final int status;

	public SecPKIApiException(int status, String message)
	{
		// A status without a cause, e.g. a refusal that the server answered properly.
		this(status, message, null);
	}

	public SecPKIApiException(int status, String message, Throwable cause)
	{
		super(message, cause);
		this.status = status;
	}

	/** The status the ID server refused the call with, or {@link #UNREACHABLE}. */
	public int getStatus()
	{
		return status;
	}
}
