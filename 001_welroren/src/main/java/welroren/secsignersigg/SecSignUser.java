package welroren.secsignersigg;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>A SecSign ID user as the ID server describes it: the user name, the contact data with whether
 * each item is verified or was modified, and the receiver settings. The portal caches these and
 * sends them to the desktop client as contacts.
 */
public class SecSignUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userName;
	private String formOfAddress;
	private String email;
	private String mobileNumber;
	private String phoneNumber;
	private String firstName;
	private String lastName;
	private String street;
	private String postalCode;
	private String city;
	private String country;
	private Boolean formOfAddressVerified;
	private Boolean emailVerified;
	private Boolean mobileNumberVerified;
	private Boolean phoneNumberVerified;
	private Boolean csrStatus;
	private Boolean firstNameVerified;
	private Boolean lastNameVerified;
	private Boolean streetVerified;
	private Boolean postalCodeVerified;
	private Boolean cityVerified;
	private Boolean emailModified;
	private Boolean firstNameModified;
	private Boolean lastNameModified;
	private Boolean cityModified;
	private Boolean countryModified;
	private Boolean postalCodeModified;
	private Boolean streetModified;
	private Boolean languageModified;
	private Boolean naturalPerson;
	private Boolean deleted;
	private Boolean enableReceiverDelete;
	private Boolean enableReceiverLookup;
	private Boolean enableReceiverRemove;
	private Date modificationTime;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getFormOfAddress()
	{
		return formOfAddress;
	}

	public void setFormOfAddress(String formOfAddress)
	{
		this.formOfAddress = formOfAddress;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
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

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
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

	public Boolean getFormOfAddressVerified()
	{
		return formOfAddressVerified;
	}

	public void setFormOfAddressVerified(Boolean formOfAddressVerified)
	{
		this.formOfAddressVerified = formOfAddressVerified;
	}

	public Boolean getEmailVerified()
	{
		return emailVerified;
	}

	public void setEmailVerified(Boolean emailVerified)
	{
		this.emailVerified = emailVerified;
	}

	public Boolean getMobileNumberVerified()
	{
		return mobileNumberVerified;
	}

	public void setMobileNumberVerified(Boolean mobileNumberVerified)
	{
		this.mobileNumberVerified = mobileNumberVerified;
	}

	public Boolean getPhoneNumberVerified()
	{
		return phoneNumberVerified;
	}

	public void setPhoneNumberVerified(Boolean phoneNumberVerified)
	{
		this.phoneNumberVerified = phoneNumberVerified;
	}

	public Boolean getCsrStatus()
	{
		return csrStatus;
	}

	public void setCsrStatus(Boolean csrStatus)
	{
		this.csrStatus = csrStatus;
	}

	public Boolean getFirstNameVerified()
	{
		return firstNameVerified;
	}

	public void setFirstNameVerified(Boolean firstNameVerified)
	{
		this.firstNameVerified = firstNameVerified;
	}

	public Boolean getLastNameVerified()
	{
		return lastNameVerified;
	}

	public void setLastNameVerified(Boolean lastNameVerified)
	{
		this.lastNameVerified = lastNameVerified;
	}

	public Boolean getStreetVerified()
	{
		return streetVerified;
	}

	public void setStreetVerified(Boolean streetVerified)
	{
		this.streetVerified = streetVerified;
	}

	public Boolean getPostalCodeVerified()
	{
		return postalCodeVerified;
	}

	public void setPostalCodeVerified(Boolean postalCodeVerified)
	{
		this.postalCodeVerified = postalCodeVerified;
	}

	public Boolean getCityVerified()
	{
		return cityVerified;
	}

	public void setCityVerified(Boolean cityVerified)
	{
		this.cityVerified = cityVerified;
	}

	public Boolean getEmailModified()
	{
		return emailModified;
	}

	public void setEmailModified(Boolean emailModified)
	{
		this.emailModified = emailModified;
	}

	public Boolean getFirstNameModified()
	{
		return firstNameModified;
	}

	public void setFirstNameModified(Boolean firstNameModified)
	{
		this.firstNameModified = firstNameModified;
	}

	public Boolean getLastNameModified()
	{
		return lastNameModified;
	}

	public void setLastNameModified(Boolean lastNameModified)
	{
		this.lastNameModified = lastNameModified;
	}

	public Boolean getCityModified()
	{
		return cityModified;
	}

	public void setCityModified(Boolean cityModified)
	{
		this.cityModified = cityModified;
	}

	public Boolean getCountryModified()
	{
		return countryModified;
	}

	public void setCountryModified(Boolean countryModified)
	{
		this.countryModified = countryModified;
	}

	public Boolean getPostalCodeModified()
	{
		return postalCodeModified;
	}

	public void setPostalCodeModified(Boolean postalCodeModified)
	{
		this.postalCodeModified = postalCodeModified;
	}

	public Boolean getStreetModified()
	{
		return streetModified;
	}

	public void setStreetModified(Boolean streetModified)
	{
		this.streetModified = streetModified;
	}

	public Boolean getLanguageModified()
	{
		return languageModified;
	}

	public void setLanguageModified(Boolean languageModified)
	{
		this.languageModified = languageModified;
	}

	public Boolean getNaturalPerson()
	{
		return naturalPerson;
	}

	public void setNaturalPerson(Boolean naturalPerson)
	{
		this.naturalPerson = naturalPerson;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Boolean getEnableReceiverDelete()
	{
		return enableReceiverDelete;
	}

	public void setEnableReceiverDelete(Boolean enableReceiverDelete)
	{
		this.enableReceiverDelete = enableReceiverDelete;
	}

	public Boolean getEnableReceiverLookup()
	{
		return enableReceiverLookup;
	}

	public void setEnableReceiverLookup(Boolean enableReceiverLookup)
	{
		this.enableReceiverLookup = enableReceiverLookup;
	}

	public Boolean getEnableReceiverRemove()
	{
		return enableReceiverRemove;
	}

	public void setEnableReceiverRemove(Boolean enableReceiverRemove)
	{
		this.enableReceiverRemove = enableReceiverRemove;
	}

	public Date getModificationTime()
	{
		return modificationTime;
	}

	public void setModificationTime(Date modificationTime)
	{
		this.modificationTime = modificationTime;
	}
}
