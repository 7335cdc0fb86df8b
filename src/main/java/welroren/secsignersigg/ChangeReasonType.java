package welroren.secsignersigg;

/**
 * <p>The kinds of reasons for a change of a user (his creation, his status).
 */
public enum ChangeReasonType
{
	/** A reason given only by its text. */
	OTHER
}
