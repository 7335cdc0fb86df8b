package welroren.secsignersigg;

/**
 * <p>The state of an authentication session at the authentication server, with the SecSign ID it
 * belongs to. States: 0 no state, 1 pending, 2 expired, 3 authenticated, 4 denied, 5 suspended,
 * 6 canceled, 7 fetched, 8 invalid.
 */
public class AuthSessionState
{
	/**
	 * Indexed by state number, so the order must stay that of the numbers in the class comment.
	 */
	private static final String[] NAMES = { "NOSTATE", "PENDING", "EXPIRED", "AUTHENTICATED", "DENIED", "SUSPENDED",
			"CANCELED", "FETCHED", "INVALID" };

	private final int state;
	private final String username;

	public AuthSessionState(int state, String username)
	{
		this.state = state;
		this.username = username;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * The SecSign ID the session authenticates.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * The name of the state, e.g. "AUTHENTICATED" for 3; "UNKNOWN" for another number.
	 */
	public static String stateName(int state)
	{
		// The bounds check keeps numbers such as -1 or 9 from indexing outside the array.
		return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN";
	}
}
