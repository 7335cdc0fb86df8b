package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/**
 * <p>The recipient of a workflow mail: the address the mail goes to, the user name and profile that
 * fill its placeholders, the role the recipient has in the workflow and the group the recipient was
 * reached through.
 */
public class SignerIdentity
{
	private String emailAddress;
	private String username;
	private UserAccount.Role role;
	private IdProfile profile;
	private String firstName;
	private String lastName;
	private String title;
	private UserGroup userGroup;
	private ContactDirGroup contactDirGroup;

	/**
	 * The recipient with the address alone.
	 */
	public static SignerIdentity ofEmail(String emailAddress)
	{
		SignerIdentity identity = new SignerIdentity();
		identity.setEmailAddress(emailAddress);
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
			identity.setUsername(secSignId.getSecSignId());
		}
		return identity;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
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
		if (profile != null)
		{
			firstName = firstName != null ? firstName : profile.getFirstName();
			lastName = lastName != null ? lastName : profile.getLastName();
			title = title != null ? title : profile.getTitle();
			emailAddress = emailAddress != null ? emailAddress : profile.getEmailAddress();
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

	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	public ContactDirGroup getContactDirGroup()
	{
		return contactDirGroup;
	}

	public void setContactDirGroup(ContactDirGroup contactDirGroup)
	{
		this.contactDirGroup = contactDirGroup;
	}

	/**
	 * The address, as the mail logs show the recipient.
	 */
	@Override
	public String toString()
	{
		return emailAddress == null ? String.valueOf(username) : emailAddress;
	}
}
