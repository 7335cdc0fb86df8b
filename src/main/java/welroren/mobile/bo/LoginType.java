package welroren.mobile.bo;

/**
 * The login types a SecSign ID or a session can have (SecSignID.loginType, the comma-separated
 * SignUpConf.loginTypeIds). A code lookup, not an entity: the codes are the values the server
 * reads and writes (1 session login id, 2 password, 6 and 10 SecSigner, 19 API/SCIM account).
 */
public final class LoginType
{
	/** Logged in with a SecSign ID on the ID app; the session's login id is recorded. */
	public static final int SECSIGNID = 1;
	/** User name and password (OrganizationHandler sets it with a generated password). */
	public static final int PASSWORD = 2;
	/** The SecSigner desktop client. */
	public static final int SECSIGNER = 6;
	/** The SecSigner with a smart card. */
	public static final int SECSIGNER_CARD = 10;
	/** An API (SCIM) account logging in with its pin account. */
	public static final int API_ACCOUNT = 19;

	/**
	 * isEnabled accepts only the codes listed here; a new constant left out of this list is
	 * rejected.
	 */
	private static final int[] CODES = { SECSIGNID, PASSWORD, SECSIGNER, SECSIGNER_CARD, API_ACCOUNT };

	private LoginType()
	{
	}

	/**
	 * Whether the code is a login type this server offers; null and unknown codes are not.
	 */
	public static boolean isEnabled(Integer code)
	{
		if (code == null)
		{
			return false;
		}
		// A linear scan over five codes; for example, 6 gives true and 3 gives false.
		for (int c : CODES)
		{
			if (c == code.intValue())
			{
				return true;
			}
		}
		return false;
	}
}
