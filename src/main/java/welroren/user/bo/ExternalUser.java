/*
 * Holds an outside signer keyed by e-mail address, with name, phone, language and links to an org
 * and a user id; accessors only store and return fields. It has the four getters of ProfileData
 * but does not implement that interface, so it cannot be passed where ProfileData is required.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A signer from outside the organisation, known by e-mail address.
 */
public class ExternalUser extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated is listed but has no field in this class; the other names match fields below.
	 */
	private static final String[] attributeNames = {
		"emailAddress", "emailAddressSha256", "title", "firstName", "lastName", "mobilePhoneNr", "language",
		"orgId", "userIdId", "dateCreated"
	};

	private String emailAddress;
	/**
	 * Nothing here derives this from emailAddress: setEmailAddress leaves it as it was, so a
	 * caller changing the address must set both.
	 */
	private String emailAddressSha256;
	private String title;
	private String firstName;
	private String lastName;
	private String mobilePhoneNr;
	private String language;
	private Long orgId;
	private Long userIdId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getEmailAddressSha256()
	{
		return emailAddressSha256;
	}

	public void setEmailAddressSha256(String emailAddressSha256)
	{
		this.emailAddressSha256 = emailAddressSha256;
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

	public String getMobilePhoneNr()
	{
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr)
	{
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}
}
