package welroren.secsignersigg;

/**
 * <p>The token of the current request that links back into it: the secret of an external signer's
 * session, so that a link in a mail sent during the request opens the signer's session again.
 */
public final class CurrentTokens
{
	private CurrentTokens()
	{
	}

	/**
	 * The secret of the current external signer session; null for any other request.
	 */
	public static String current()
	{
		SecSignerSession session = SecSignerSession.current();
		// Null when the thread serves no external signer session, so only signer requests yield a
		// token.
		return session == null ? null : session.getSecret();
	}
}
