package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * <p>The recipient of a workflow mail: the address the mail goes to, the user name (the recipient's
 * name) and profile that fill its placeholders, the role the recipient has in the workflow and the
 * group the recipient was reached through.
 */
public class SignerIdentity extends EmailRecipient
{
	private UserAccount.Role role;
	private IdProfile profile;
	private String firstName;
	private String lastName;
	private String title;

	/**
	 * The recipient with the address alone.
	 */
	public static SignerIdentity ofEmail(String emailAddress)
	{
		SignerIdentity identity = new SignerIdentity();
		identity.setEmailAddress(emailAddress);
		// The address also serves as the user name, so placeholders that use the name show the
		// address.
		identity.setUsername(emailAddress);
		return identity;
	}

	/**
	 * The user with the name, the names of the profile (if any) and the address.
	 */
	public static SignerIdentity ofProfile(String username, IdProfile profile, String emailAddress)
	{
		SignerIdentity identity = new SignerIdentity();
		identity.setUsername(username);
		identity.setEmailAddress(emailAddress);
		// Set after the address, so a given address wins; a null one falls back to the profile's.
		identity.setProfile(profile);
		return identity;
	}

	/**
	 * The user of the SecSign ID (its name; the address comes from the profile); an empty identity
	 * for null.
	 */
	public static SignerIdentity ofSecSignId(SecSignID secSignId)
	{
		SignerIdentity identity = new SignerIdentity();
		if (secSignId != null)
		{
			// A null SecSignID leaves the identity with no name, address or profile.
			identity.setUsername(secSignId.getSecSignId());
		}
		return identity;
	}

	/** The recipient's user name (its name in the workflow). */
	public String getUsername()
	{
		// The user name is stored as the EmailRecipient name, so setName and setUsername change
		// the same value.
		return getName();
	}

	public void setUsername(String username)
	{
		setName(username);
	}

	public UserAccount.Role getRole()
	{
		return role;
	}

	public void setRole(UserAccount.Role role)
	{
		this.role = role;
	}

	public IdProfile getProfile()
	{
		return profile;
	}

	/**
	 * Sets the profile; its names and address fill those the identity has not.
	 */
	public void setProfile(IdProfile profile)
	{
		this.profile = profile;
		// A null profile leaves the names and the address as they are. Values already present are
		// kept, so a second profile does not replace names filled in from the first, while
		// setFirstName and its peers still overwrite them.
		if (profile != null)
		{
			firstName = firstName != null ? firstName : profile.getFirstName();
			lastName = lastName != null ? lastName : profile.getLastName();
			title = title != null ? title : profile.getTitle();
			setEmailAddress(getEmailAddress() != null ? getEmailAddress() : profile.getEmailAddress());
		}
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * The address, as the mail logs show the recipient.
	 */
	@Override
	public String toString()
	{
		// Falls back to the name when there is no address; String.valueOf gives "null" rather than
		// throwing when both are null.
		return getEmailAddress() == null ? String.valueOf(getName()) : getEmailAddress();
	}
}
