package welroren.secsignersigg;

/**
 * <p>Checked exception for a message of the authentication server that breaks its protocol
 * (a missing or malformed field, an unexpected message type).
 */
public class ProtocolException extends Exception
{
	/**
	 * A fixed version id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 20261212001L;

	public ProtocolException(String message)
	{
		super(message);
	}
}
