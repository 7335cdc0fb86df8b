package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for the state of an auth session ({@link AuthSessionState}).
 */
public class AuthSessionStateRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id of the session as the AuthSessionResponse gave it.
	 */
	private long sessionId;


	public long getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(long sessionId)
	{
		this.sessionId = sessionId;
	}
}
