package welroren.secsignersigg;

/**
 * A digest algorithm has no implementation here.
 */
public class UnknownDigestException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The underlying failure is kept as the cause.
	 */
	public UnknownDigestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
