package welroren.secsignersigg;

/**
 * A remote signature service (Swisscom's All-in Signing Service) answered a request with an error;
 * the code is the service's result code.
 */
public class AciException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String resultCode;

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
