package welroren.user.bo;

/**
 * The name and e-mail address by which a user is described (a person or a profile).
 */
public interface ProfileData
{
	/**
	 * Person and IdProfile both implement this, so callers can use either.
	 */
	String getTitle();

	String getFirstName();

	String getLastName();

	String getEmailAddress();
}
