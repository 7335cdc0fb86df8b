package welroren.secsignersigg;

/**
 * <p>The session of a user who only renews his smartcard: it shows no dashboard menu and no
 * admin sections (a restricted session, see {@link ApplicationSession#isRestricted}).
 */
public class SmartcardRenewalSession extends ApplicationSession
{
	/**
	 * Adds nothing to ApplicationSession; only its type sets it apart.
	 */
	public SmartcardRenewalSession(String sessionId, Long orgId, Long userIdId)
	{
		super(sessionId, orgId, userIdId);
	}
}
