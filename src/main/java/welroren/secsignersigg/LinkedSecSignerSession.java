package welroren.secsignersigg;

/**
 * <p>The session of an external signer who is also logged in as a user of the portal: the
 * session of the signer's link, carrying the user's UserId id. The signer checks apply once the
 * session is bound to a step signer.
 */
public class LinkedSecSignerSession extends SecSignerSession implements ExternalSession
{
	public LinkedSecSignerSession(String sessionId, Long orgId, Long userIdId, String secret, int type, String emailAddress)
	{
		super(sessionId, orgId, userIdId, secret, type, emailAddress);
	}

	/**
	 * Whether the session is bound to a step signer.
	 */
	public boolean isSignerBound()
	{
		return getSigner() != null;
	}

	/**
	 * Whether the user acts as an external signer: the step signer the session is bound to is an
	 * external one.
	 */
	@Override
	public boolean isExternal()
	{
		// An unbound session is never external, and a step signer whose flag is null counts as
		// internal.
		return isSignerBound() && Boolean.TRUE.equals(getSigner().isExternal());
	}
}
