package welroren.secsignersigg;

/**
 * The state of a signature process at a Cloud Signature Consortium API provider: the provider's
 * process ID, where the signer confirms, the authorization to fetch the signatures with, the
 * documents with their signatures, and how the process ended.
 */
public class SignatureAttachment extends SignatureResult
{
	/** The authorization (access token) the signatures are fetched with. */
	private String authorization;

	/**
	 * Null until setAuthorization is called. It holds the access token the signatures are fetched
	 * with.
	 */
	public String getAuthorization()
	{
		return authorization;
	}

	public void setAuthorization(String authorization)
	{
		this.authorization = authorization;
	}
}
