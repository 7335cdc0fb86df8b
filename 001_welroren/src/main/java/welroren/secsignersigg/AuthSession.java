package welroren.secsignersigg;

/**
 * <p>An authentication session of a SecSign ID, known by the ID the authentication server gave it.
 */
public class AuthSession
{
	private final long sessionId;

	public AuthSession(long sessionId)
	{
		this.sessionId = sessionId;
	}

	public long getSessionId()
	{
		return sessionId;
	}
}
