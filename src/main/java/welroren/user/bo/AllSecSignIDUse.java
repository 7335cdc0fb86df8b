/*
 * Carries one listed SecSignID row: login name, the profile names and contact data, creation and
 * last-login times, and the ids that tie it to a user id, a status type and an org. Every getter
 * and setter only stores or returns a field, and defAttributes exposes the column names.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A SecSign ID with its profile names and status, as listed and searched (a view, see schema.sql).
 */
public class AllSecSignIDUse extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated is listed but has no field in this class; the other nine names each match a
	 * field below. defAttributes returns this shared array itself, so callers must not write into
	 * it.
	 */
	private static final String[] attributeNames = {
		"userName", "firstName", "lastName", "emailAddress", "mobilPhoneNr", "dateCreated", "lastLoginDate",
		"userIdId", "userStatusTypeId", "orgId"
	};

	private String userName;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilPhoneNr;
	/**
	 * The Date is stored and returned by reference, so a caller that changes the returned object
	 * changes this row too.
	 */
	private Date lastLoginDate;
	/**
	 * The three ids are nullable Long values; compare them with equals, not ==, since == on Long
	 * compares references outside the small cached range.
	 */
	private Long userIdId;
	private Long userStatusTypeId;
	private Long orgId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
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

	public String getMobilPhoneNr()
	{
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr)
	{
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Date getLastLoginDate()
	{
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate)
	{
		this.lastLoginDate = lastLoginDate;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Long getUserStatusTypeId()
	{
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId)
	{
		this.userStatusTypeId = userStatusTypeId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
