/*
 * Holds the title, names and e-mail of the person behind a user id, the same four values
 * ProfileData exposes, so code written against ProfileData reads a Person and an IdProfile alike.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A person behind a user id.
 */
public class Person extends BaseConfig implements ProfileData
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each name matches a field below; this list and the getters of ProfileData cover the same
	 * four values.
	 */
	private static final String[] attributeNames = { "title", "firstName", "lastName", "emailAddress" };

	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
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

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
}
