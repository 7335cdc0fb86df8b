package welroren.secsignersigg;

/**
 * <p>The states of an eID identification ({@link EidServerSession}): started, the user opened the
 * wizard's starting page, and its end: the ID card was read (successful) or the identification
 * failed (e.g. aborted by the user).
 */
public enum EidState
{
	/**
	 * Declared in the course of an identification; SUCCESSFUL and FAILED are the two states it can
	 * end in.
	 */
	STARTED, USER_OPENED_STARTING_PAGE, SUCCESSFUL, FAILED
}
