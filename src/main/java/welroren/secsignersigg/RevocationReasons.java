package welroren.secsignersigg;

/**
 * <p>The reasons a certificate is revoked for (CRLReason, RFC 5280, 5.3.1), by their numbers.
 */
public final class RevocationReasons
{
	/**
	 * The index is the reason number; 7 is not assigned in RFC 5280, so its slot is null.
	 */
	private static final String[] NAMES = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
		"cessationOfOperation", "certificateHold", null, "removeFromCRL", "privilegeWithdrawn", "aACompromise" };

	private RevocationReasons()
	{
	}

	/**
	 * The name of the reason, e.g. keyCompromise for 1; "reason n" for a number RFC 5280 does not
	 * name.
	 */
	public static String b(int reason)
	{
		// Negative numbers, numbers past the table and 7 all fall back, e.g. 7 gives "reason 7".
		return reason >= 0 && reason < NAMES.length && NAMES[reason] != null ? NAMES[reason] : "reason " + reason;
	}
}
