package welroren.bo;

/**
 * The kind of a contact of a user.
 */
public enum ContactType
{
	/** A contact known by its SecSign ID. */
	SECSIGN_ID
}
