package welroren.secsignersigg;

/**
 * The state of a signature process at a Cloud Signature Consortium API provider: the provider's
 * process ID, where the signer confirms, the authorization to fetch the signatures with, the
 * documents with their signatures, and how the process ended.
 */
public class SignatureAttachment
{
	/** The provider's ID of the process. */
	private String id;
	/** Where the signer confirms the signature; none when it is confirmed in the provider's app. */
	private String redirectUrl;
	/** The documents with their signatures (once signed). */
	private SignableDocument[] documents = new SignableDocument[0];
	private boolean finished;
	private boolean canceled;
	private boolean timedOut;
	/** The provider's error message; none while all goes well. */
	private String error;
	/** The authorization (access token) the signatures are fetched with. */
	private String authorization;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	public SignableDocument[] getDocuments()
	{
		return documents;
	}

	public void setDocuments(SignableDocument[] documents)
	{
		this.documents = documents;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}

	public boolean isTimedOut()
	{
		return timedOut;
	}

	public void setTimedOut(boolean timedOut)
	{
		this.timedOut = timedOut;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public String getAuthorization()
	{
		return authorization;
	}

	public void setAuthorization(String authorization)
	{
		this.authorization = authorization;
	}
}
