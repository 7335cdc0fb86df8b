package welroren.secsignersigg;

/**
 * <p>The session of a user who logged in through a SAML identity broker; the dashboard's logout
 * goes through that broker.
 */
public class SamlBrokerSession extends ApplicationSession
{
	/**
	 * Fixed for the session's life, so the logout goes back through the broker of the login.
	 */
	private final String brokerId;

	public SamlBrokerSession(String sessionId, Long orgId, Long userIdId, String brokerId)
	{
		super(sessionId, orgId, userIdId);
		this.brokerId = brokerId;
	}

	/** The id of the identity broker the user logged in through. */
	public String getBrokerId()
	{
		return brokerId;
	}
}
