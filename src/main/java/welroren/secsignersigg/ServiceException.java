package welroren.secsignersigg;

/**
 * Checked exception for a server service that cannot serve a request yet or at all.
 */
public class ServiceException extends Exception
{
	/**
	 * Change this value when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 20250221001L;

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
