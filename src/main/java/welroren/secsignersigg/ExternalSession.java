package welroren.secsignersigg;

/**
 * <p>A session that may act for an external signer; it tells whether it does.
 */
public interface ExternalSession
{
	/** Whether the session acts for an external signer (one who is no user of the portal). */
	boolean isExternal();
}
