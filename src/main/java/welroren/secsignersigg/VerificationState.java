package welroren.secsignersigg;

/**
 * The state of an identity verification process at sign-me.
 */
public enum VerificationState
{
	CREATED,
	PENDING,
	SUCCESS,
	FAILED,
	CANCELLED,
	EXPIRED
}
