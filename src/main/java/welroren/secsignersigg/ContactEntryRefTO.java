/*
 * Holds one contact directory entry for transfer: three ids, an optional user id and free-text
 * contact fields. Every field is a nullable Long or String set through a plain setter, so absent
 * data stays null rather than zero or empty, and no value is validated or trimmed.
 */
package welroren.secsignersigg;

/**
 * <p>An entry of a contact directory (a contact): its ids and the contact's data.
 */
public class ContactEntryRefTO extends TransferObject
{
	/**
	 * Kept at 1 because Java serialization compares it when reading, and a mismatch fails
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long contactDirEntryId;
	private Long contactDirectoryId;
	private String secSignId;
	/**
	 * A Long rather than a long, so a missing user id stays null here instead of becoming 0.
	 */
	private Long userIdId;
	/**
	 * Stored exactly as given; the setter neither checks nor normalizes the address.
	 */
	private String emailAddress;
	private String title;
	private String firstName;
	private String lastName;
	private String department;
	private String companyName;
	/**
	 * A String, so leading zeros and a plus sign survive unchanged; nothing checks its format.
	 */
	private String mobilePhoneNr;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getContactDirEntryId()
	{
		return contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId)
	{
		this.contactDirEntryId = contactDirEntryId;
	}

	public Long getContactDirectoryId()
	{
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId)
	{
		this.contactDirectoryId = contactDirectoryId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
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

	public String getDepartment()
	{
		return department;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getMobilePhoneNr()
	{
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr)
	{
		this.mobilePhoneNr = mobilePhoneNr;
	}
}
