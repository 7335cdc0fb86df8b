package welroren.secsignersigg;

import java.util.Map;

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
	/** What the error concerns in detail (e.g. the names of the documents it is about), or null. */
	private Map<?, ?> details;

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
		// The array is kept as passed, not copied, so later changes to the caller's array show in
		// the exception.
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

	/**
	 * An error with a status and the one parameter (e.g. a name) it concerns.
	 */
	public PortalException(String message, int errorCode, String parameter)
	{
		// A null parameter still gives a one-element array holding null, never a null array.
		this(message, errorCode, new String[] { parameter }, null);
	}

	/**
	 * An error with a status, the details it concerns (e.g. the names of the documents it is
	 * about), its parameters and its cause.
	 */
	public PortalException(String message, int errorCode, Map<?, ?> details, String[] errorParameters, Throwable cause)
	{
		this(message, errorCode, errorParameters, cause);
		// details is set after the delegated constructor returns, which is why the field is not
		// final. Every other constructor leaves it null.
		this.details = details;
	}

	/** What the error concerns in detail, or null. */
	public Map<?, ?> getDetails()
	{
		return details;
	}
}
