package welroren.secsignersigg;

/**
 * The paths of the public sign-up pages, relative to the server's base URL.
 */
public final class SignUpUrls
{
	/** The page an invited user signs up on; the invite's secret goes in the query as "secret". */
	public static final String PATH = "signup";

	/**
	 * Holds constants only, so it cannot be instantiated.
	 */
	private SignUpUrls()
	{
	}
}
