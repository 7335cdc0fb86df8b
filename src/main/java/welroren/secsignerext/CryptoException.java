package welroren.secsignerext;

/**
 * Data cannot be encrypted (or decrypted): the cipher cannot be set up with the key.
 */
public class CryptoException extends Exception
{
	/**
	 * Exceptions are Serializable; a fixed version ID keeps serialized instances readable across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;

	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
