/*
 * Stand-in for CryptoServerAPI.CryptoServerException of the Utimaco CryptoServer SDK (vendor
 * SDK, not on Maven Central): an error the (simulated) HSM answered with.
 */
package CryptoServerAPI;

public class CryptoServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CryptoServerException(String message)
	{
		super(message);
	}
}
