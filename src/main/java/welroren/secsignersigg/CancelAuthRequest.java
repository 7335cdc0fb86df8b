/*
 * Carries the numeric id of the auth session to cancel, as a SecPKIRequest.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to cancel an auth session.
 */
public class CancelAuthRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * Zero until setSessionId is called, since a primitive long cannot be null.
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
