package welroren.secsignersigg;

/**
 * A remote signature service (sign-me, Swisscom's All-in Signing Service) answered a request with
 * an error; the code is the service's result code, where it gave one.
 */
public class AciException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String resultCode;

	public AciException(String message)
	{
		// This form leaves the result code null, so getResultCode may return null.
		this(null, message);
	}

	public AciException(String resultCode, String message)
	{
		super(message);
		this.resultCode = resultCode;
	}

	public String getResultCode()
	{
		return resultCode;
	}
}
