package welroren.secsignerext;

/**
 * <p>Fixed values of the OAuth clients.
 */
public final class Constants
{
	/**
	 * The scope an app (client credentials) token is requested with: the default scope of the
	 * Microsoft Graph resource server (Azure).
	 */
	public static final String APP_ACCESS_SCOPE = "https://graph.microsoft.com/.default";

	/**
	 * The class cannot be instantiated and only holds constants.
	 */
	private Constants()
	{
	}
}
