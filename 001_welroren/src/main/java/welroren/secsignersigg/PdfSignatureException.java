package welroren.secsignersigg;

/**
 * The signatures of a PDF document cannot be read as signed data; the error code tells why
 * ({@link #NO_SIGNATURE}: the document has no signature).
 */
public class PdfSignatureException extends ConfigException
{
	private static final long serialVersionUID = 1L;

	/** The document has no signature. */
	public static final int NO_SIGNATURE = -9;

	public PdfSignatureException(int code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
}
