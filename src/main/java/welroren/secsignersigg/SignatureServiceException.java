package welroren.secsignersigg;

/**
 * <p>The signature service failed to make or check a signature.
 */
public class SignatureServiceException extends Exception
{
	/**
	 * Fixed serialization version; the class adds no fields to serialize.
	 */
	private static final long serialVersionUID = 1L;

	public SignatureServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
