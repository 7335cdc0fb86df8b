package welroren.secsignerext;

/**
 * <p>Data received from a client or a server (JSON text, WebAuthn client data) is malformed.
 */
public class ClientDataException extends Exception
{
	/**
	 * This is the fixed version for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	public ClientDataException(String message)
	{
		super(message);
	}

	public ClientDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
