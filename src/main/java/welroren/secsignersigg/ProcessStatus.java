package welroren.secsignersigg;

/**
 * The state of a remote signature process or of one of its documents.
 */
public enum ProcessStatus
{
	/** Requested from the signer, not yet answered. */
	REQUESTED,
	/** Signed; the signature was verified. */
	OK_VERIFIED,
	/** Signed; the signature is not verified (yet). */
	OK_UNVERIFIED,
	/** Failed with an error. */
	NOK_ERROR,
	/** The signer did not answer in time. */
	NOK_TIMEOUT,
	/** Cancelled by the signer or the portal. */
	CANCELLED
}
