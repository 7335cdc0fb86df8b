/*
 * Carries one signer's identity and contact details as a transfer object. Each getter and setter
 * reads or writes its own field directly, with no checks, defaults or copying between fields, so
 * any field stays null until it is set.
 */
package welroren.secsignersigg;

/**
 * <p>The details of a signer as a contact: ContactDirectoryService carries a contact in them.
 */
public class SignerDetails extends TransferObject
{
	/**
	 * A fixed version id keeps serialized instances readable across builds, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String secSignId;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private String title;
	private String department;
	private String companyName;
	private String mobilePhoneNr;
	/**
	 * Boxed Long rather than long, so it can hold null as well as an id.
	 */
	private Long userIdId;
	/**
	 * Kept apart from firstName and lastName: no setter here builds it from them or splits it into
	 * them, so each must be set on its own.
	 */
	private String name;

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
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

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
