package welroren.secsignersigg;

/**
 * The state of a signature process at a remote signature provider that is polled (or bound) until
 * it ends: the provider's process ID and response ID, where the signer confirms, the
 * authorization code and state of a bound login, the documents with their signatures, and how
 * the process ended.
 */
public class SignatureResult
{
	/** The provider's ID of the process. */
	private String id;
	/** Where the signer confirms the signature; none when it is confirmed in the provider's app. */
	private String redirectUrl;
	/** The documents with their signatures (once signed). */
	private SignableDocument[] documents = new SignableDocument[0];
	/**
	 * How the process ended. The three flags are separate fields, and nothing in this class keeps
	 * them exclusive, so a reader has to check each one.
	 */
	private boolean finished;
	private boolean canceled;
	private boolean timedOut;
	/** The provider's error message; none while all goes well. */
	private String error;
	/** The ID of the provider's pending response to poll. */
	private String responseId;
	/** The authorization code and state a login at the provider returned, to bind the process. */
	private String authCode;
	private String state;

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

	/**
	 * Returns the stored array itself, so changes to its elements show through this object.
	 */
	public SignableDocument[] getDocuments()
	{
		return documents;
	}

	/**
	 * Stores the array as given. A null argument replaces the empty default until release restores
	 * it.
	 */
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

	public String getResponseId()
	{
		return responseId;
	}

	public void setResponseId(String responseId)
	{
		this.responseId = responseId;
	}

	public String getAuthCode()
	{
		return authCode;
	}

	public void setAuthCode(String authCode)
	{
		this.authCode = authCode;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	/**
	 * Drops the signed documents and the login data once the process is over.
	 */
	public void release()
	{
		// Empty rather than null, matching the initial value, so callers can still loop over the
		// documents after release.
		documents = new SignableDocument[0];
		authCode = null;
		state = null;
	}
}
