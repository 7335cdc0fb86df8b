package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;

/**
 * <p>A recipient of a workflow mail: the name it is known by in the workflow (a SecSign ID, a
 * group's name or an e-mail address), its e-mail address and the user group or contact directory
 * group through which it was asked to sign. The subclasses tell how the recipient was reached.
 */
public class MailRecipient
{
	/**
	 * Every field may be null until set; none is checked here.
	 */
	private String name;

	private String emailAddress;

	private UserGroup userGroup;

	private ContactDirGroup contactDirGroup;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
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

	@Override
	public String toString()
	{
		// Concatenation prints an unset name or address as "null", so this text can show "null
		// <null>".
		return name + " <" + emailAddress + ">";
	}
}
