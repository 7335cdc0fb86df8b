/*
 * Holds one person as read from sign-me's person answers: five string fields, each with a plain
 * getter and setter, filled field by field by the session's reader. Any field stays null when the
 * answer lacks that element.
 */
package welroren.secsignersigg;

/**
 * A person (identity) registered at sign-me: its user name, the ID of its signer identity and its personal data.
 */
public class SignMePerson extends SignMeDataObject
{
	private String userName;
	private String signerIdentityId;
	private String firstName;
	private String lastName;
	private String email;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getSignerIdentityId()
	{
		return signerIdentityId;
	}

	public void setSignerIdentityId(String signerIdentityId)
	{
		this.signerIdentityId = signerIdentityId;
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

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	@Override
	public String toString()
	{
		// Gives the user name with the signer identity ID in brackets, so "u1" and "s7" print as
		// "u1 (s7)"; a missing value prints as "null".
		return userName + " (" + signerIdentityId + ")";
	}
}
