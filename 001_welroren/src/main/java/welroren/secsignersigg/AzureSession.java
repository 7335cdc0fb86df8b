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
		return graphClient != null;
	}
}
