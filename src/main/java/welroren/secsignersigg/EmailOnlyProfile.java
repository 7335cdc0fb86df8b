package welroren.secsignersigg;

import welroren.user.bo.IdProfile;

/**
 * <p>The profile of a mail recipient known only by the e-mail address (a group's address, a member
 * of a directory group).
 */
public class EmailOnlyProfile extends IdProfile
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the e-mail address is set here; no other field of the profile is filled.
	 */
	public EmailOnlyProfile(String emailAddress)
	{
		setEmailAddress(emailAddress);
	}
}
