package welroren.secsignersigg;

/**
 * <p>The details of a signer as a contact. ContactDirectoryService carries a contact in
 * them: street = SecSign ID, name2 = user name, city = e-mail address, country = first name,
 * phone = last name, region = title, fax = department, mobile = company, website = mobile phone
 * number, number = the user's UserId id.
 */
public class SignerDetails extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private String street;
	private String city;
	private String country;
	private String phone;
	private String region;
	private String fax;
	private String mobile;
	private String website;
	private Long number;
	private String name2;

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getFax()
	{
		return fax;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public String getWebsite()
	{
		return website;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public Long getNumber()
	{
		return number;
	}

	public void setNumber(Long number)
	{
		this.number = number;
	}

	public String getName2()
	{
		return name2;
	}

	public void setName2(String name2)
	{
		this.name2 = name2;
	}

	/** Sets the user name (name2). */
	public void setName(String name)
	{
		setName2(name);
	}

	/** Sets the e-mail address (city). */
	public void setEmailAddress(String emailAddress)
	{
		setCity(emailAddress);
	}

	/** Sets the title (region). */
	public void setTitle(String title)
	{
		setRegion(title);
	}

	/** Sets the first name (country). */
	public void setFirstName(String firstName)
	{
		setCountry(firstName);
	}

	/** Sets the last name (phone). */
	public void setLastName(String lastName)
	{
		setPhone(lastName);
	}

	/** Sets the mobile phone number (website). */
	public void setMobilePhoneNr(String mobilePhoneNr)
	{
		setWebsite(mobilePhoneNr);
	}
}
