package welroren.secsignersigg;

/**
 * A PDF document cannot be read or changed as asked, e.g. because it is encrypted with a user
 * password ({@link #USER_PASSWORD_REQUIRED}).
 */
public class PdfException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The document is encrypted and opens only with its user password. */
	public static final int USER_PASSWORD_REQUIRED = 1000;

	private final int errorCode;

	public PdfException(String message)
	{
		// Without a code the error code is 0; USER_PASSWORD_REQUIRED is the only code defined
		// here.
		this(message, 0, null);
	}

	public PdfException(String message, Throwable cause)
	{
		this(message, 0, cause);
	}

	public PdfException(String message, int errorCode, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
