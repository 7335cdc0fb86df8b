package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to an {@link AuthSessionRequest}: the id of the new auth session, how
 * long it waits for the user, and its session key.
 */
public class AuthSessionResponse extends SecPKIResponse
{
	/**
	 * Serialization checks this number, so changing it makes responses serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id an AuthSessionStateRequest asks the session's state with.
	 */
	private long sessionId;
	private int timeoutSeconds;
	private byte[] sessionKey;


	public long getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(long sessionId)
	{
		this.sessionId = sessionId;
	}

	/** The seconds the session waits for the user to answer. */
	public int getTimeoutSeconds()
	{
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.timeoutSeconds = timeoutSeconds;
	}

	/** The key the session is known by between the portal and the ID server. */
	public byte[] getSessionKey()
	{
		return sessionKey;
	}

	/**
	 * The array is kept as given, not copied, so a later change by the caller shows in the
	 * response.
	 */
	public void setSessionKey(byte[] sessionKey)
	{
		this.sessionKey = sessionKey;
	}
}
