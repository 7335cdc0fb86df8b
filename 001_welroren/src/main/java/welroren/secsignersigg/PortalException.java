package welroren.secsignersigg;

/**
 * <p>Checked exception for failures of portal operations.
 *
 * <p>The error code is an HTTP status or a portal error number (0 unless given); the parameters
 * fill the placeholders of the error's message text.
 */
public class PortalException extends Exception
{
	private static final long serialVersionUID = 20250221001L;

	private final int errorCode;
	private final String[] errorParameters;

	public PortalException(String message)
	{
		this(message, 0, null, null);
	}

	public PortalException(String message, Throwable cause)
	{
		this(message, 0, null, cause);
	}

	public PortalException(String message, int errorCode)
	{
		this(message, errorCode, null, null);
	}

	public PortalException(String message, int errorCode, Throwable cause)
	{
		this(message, errorCode, null, cause);
	}

	public PortalException(String message, int errorCode, String[] errorParameters)
	{
		this(message, errorCode, errorParameters, null);
	}

	public PortalException(String message, int errorCode, String[] errorParameters, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
		this.errorParameters = errorParameters;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String[] getErrorParameters()
	{
		return errorParameters;
	}
}
