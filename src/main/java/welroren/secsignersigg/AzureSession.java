package welroren.secsignersigg;

/**
 * <p>The session of a user who logged in through Azure AD: it holds the Microsoft Graph client for
 * the user's access token.
 */
public class AzureSession extends ApplicationSession
{
	private final AzureGraphClient graphClient;

	public AzureSession(String sessionId, Long orgId, Long userIdId, AzureGraphClient graphClient)
	{
		super(sessionId, orgId, userIdId);
		this.graphClient = graphClient;
	}

	public AzureGraphClient getGraphClient()
	{
		return graphClient;
	}

	/**
	 * Whether users unknown to the portal may be looked up in Azure AD (the session has a Graph
	 * client).
	 */
	public boolean isAzureLookupEnabled()
	{
		// The same test as isAzureLogin, so lookup in Azure AD is open exactly to sessions that
		// logged in through Azure AD.
		return graphClient != null;
	}

	/**
	 * Whether the user logged in through Azure AD (the session has his login's Graph client).
	 */
	public boolean isAzureLogin()
	{
		return graphClient != null;
	}

	/**
	 * The client of Purview for the user's login.
	 */
	public PurviewClient getPurviewClient()
	{
		// A new client on every call, built on the session's Graph client, which is null when the
		// user did not log in through Azure AD.
		return new PurviewClient(graphClient);
	}

	/**
	 * The result of the user's Azure AD login: its Graph client, which holds the access token.
	 */
	public AzureGraphClient getAuthResult()
	{
		return graphClient;
	}
}
