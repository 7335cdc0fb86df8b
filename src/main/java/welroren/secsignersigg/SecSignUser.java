/*
 * Holds one ID-server user profile as plain mutable properties, most of them Boolean so that null
 * can stay "not known". Several accessors share one field: the user name also serves as SecSign ID
 * and user id, and the HTML mail and e-mail verified flags each have a second getter. A profile is
 * filled from a user or search response by a reflective copy of every instance field.
 * getPublicProfile narrows a profile to its name data, validate checks the name and e-mail, and
 * applyTo puts the profile into a UserProfile request.
 */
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
	/**
	 * Fixed explicitly, so the stream version does not change when fields are added; a stream
	 * written before a field was added still deserializes, leaving that new field null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only field behind getUserName, getSecSignId and getUserId; setUserName and setSecSignId
	 * both overwrite it.
	 */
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
	/**
	 * Each ...Verified flag here and each ...Modified flag below goes with the contact item of the
	 * same stem; there is no verified flag for country and no language field for languageModified,
	 * and any of them may be null.
	 */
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
	/**
	 * Kept by reference: getModificationTime hands out the stored Date itself, so a caller who
	 * changes that Date changes this profile too.
	 */
	private Date modificationTime;
	private Boolean premium;
	private Boolean mailEnabled;
	private Boolean htmlMail;
	private Boolean locked;
	private Boolean sealEnabled;
	private Boolean temporaryEmail;
	private welroren.mobile.portal.bo.PortalOptions portalOptions;
	private welroren.user.bo.UserCertificate[] certificates;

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
	/**
	 * The SecSign ID: the user name the ID server knows the user by.
	 */
	public String getSecSignId()
	{
		return userName;
	}

	/**
	 * Writes the same field as setUserName, so whichever of the two runs last decides the SecSign
	 * ID, the user name and the user id.
	 */
	public void setSecSignId(String secSignId)
	{
		this.userName = secSignId;
	}

	/** As {@link #getSecSignId()}. */
	public String getUserId()
	{
		return userName;
	}

	/**
	 * Whether the user has a premium account (null: not known).
	 */
	public Boolean isPremium()
	{
		// Returns the wrapper as it is, unlike isMailEnabled, so a caller that writes if
		// (user.isPremium()) on a profile without the flag gets a NullPointerException from
		// unboxing.
		return premium;
	}

	/**
	 * Storing null brings back the unknown state that isPremium then reports.
	 */
	public void setPremium(Boolean premium)
	{
		this.premium = premium;
	}

	/**
	 * Whether the user wants notifications by e-mail.
	 */
	public boolean isMailEnabled()
	{
		// Null counts as false: a profile whose answer lacked the flag reports no e-mail
		// notifications.
		return Boolean.TRUE.equals(mailEnabled);
	}

	/** As {@link #isMailEnabled()}. */
	public boolean isEmailNotificationEnabled()
	{
		return isMailEnabled();
	}

	/**
	 * Null is stored as given but reads back as false through isMailEnabled and
	 * isEmailNotificationEnabled.
	 */
	public void setMailEnabled(Boolean mailEnabled)
	{
		this.mailEnabled = mailEnabled;
	}

	/**
	 * Whether the user's mails are HTML (null: not known).
	 */
	public Boolean getHtmlMail()
	{
		return htmlMail;
	}

	/** As {@link #getHtmlMail()}. */
	public Boolean getHtmlEmail()
	{
		return htmlMail;
	}

	public void setHtmlMail(Boolean htmlMail)
	{
		this.htmlMail = htmlMail;
	}

	/** Whether the SecSign ID is locked (null: not known). */
	public Boolean getLocked()
	{
		return locked;
	}

	public void setLocked(Boolean locked)
	{
		this.locked = locked;
	}

	/** Whether the user signs the portal's documents with a seal (null: not known). */
	public Boolean getSealEnabled()
	{
		return sealEnabled;
	}

	public void setSealEnabled(Boolean sealEnabled)
	{
		this.sealEnabled = sealEnabled;
	}

	/** Whether the user's e-mail address is marked temporary. */
	public boolean isTemporaryEmail()
	{
		// Null maps to false here, as in isMailEnabled.
		return Boolean.TRUE.equals(temporaryEmail);
	}

	public void setTemporaryEmail(Boolean temporaryEmail)
	{
		this.temporaryEmail = temporaryEmail;
	}

	/** As {@link #getEmailVerified()}. */
	public Boolean isEmailConfirmed()
	{
		return emailVerified;
	}

	public welroren.mobile.portal.bo.PortalOptions getPortalOptions()
	{
		return portalOptions;
	}

	public void setPortalOptions(welroren.mobile.portal.bo.PortalOptions portalOptions)
	{
		this.portalOptions = portalOptions;
	}

	/** The user's certificates as last read from the ID server, or null. */
	public welroren.user.bo.UserCertificate[] getCertificates()
	{
		// The array itself is returned and stored, not a copy; copyFrom passes on the same
		// reference, so profiles filled from one response share it.
		return certificates;
	}

	public void setCertificates(welroren.user.bo.UserCertificate[] certificates)
	{
		this.certificates = certificates;
	}

	/**
	 * What other users may see of the profile: the SecSign ID and the name.
	 */
	public SecSignUser getPublicProfile()
	{
		// A new profile in which only the user name, form of address, first and last name and
		// naturalPerson are set; e-mail, address, phone numbers, all flags, portal options and
		// certificates stay null.
		SecSignUser p = new SecSignUser();
		p.setUserName(userName);
		p.setFormOfAddress(formOfAddress);
		p.setFirstName(firstName);
		p.setLastName(lastName);
		p.setNaturalPerson(naturalPerson);
		return p;
	}

	/**
	 * Takes the profile of the index's user of the ID server's answer.
	 */
	public void fillFrom(GetUserResponse response, int index)
	{
		// The users array is indexed directly: an index outside it throws
		// ArrayIndexOutOfBoundsException, and a null entry makes the copy throw
		// NullPointerException.
		copyFrom(response.getUsers()[index]);
	}

	/**
	 * Takes the profile of the index's user of the ID server's search result.
	 */
	public void readFrom(UserSearchResponse response, int index)
	{
		// Works as fillFrom does, only on a search response; both end in copyFrom.
		copyFrom(response.getUsers()[index]);
	}

	private void copyFrom(SecSignUser other)
	{
		// Walks the fields declared in this class and skips static ones, so serialVersionUID is
		// left alone and a field added later is copied without any change to this method.
		for (java.lang.reflect.Field f : SecSignUser.class.getDeclaredFields())
		{
			if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
			{
				try
				{
					// Copies each value as it is, null included, so every property of this profile
					// is replaced; arrays, the Date and the portal options end up shared with the
					// source. The caller is this class, so its private fields are reachable
					// without setAccessible.
					f.set(this, f.get(other));
				}
				catch (IllegalAccessException e)
				{
					// Not expected, as the fields belong to this class; rethrown unchecked so that
					// fillFrom and readFrom need no throws clause.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * Puts the SecSign ID and this profile into the request that stores them at the ID server.
	 */
	public UserProfile applyTo(UserProfile request)
	{
		// The request's user id comes from the user name before the profile is attached, and the
		// same request object is returned.
		request.setUserId(userName);
		request.setProfile(this);
		return request;
	}

	/**
	 * Checks the profile before it is stored.
	 *
	 * @throws PortalException (code {@link welroren.bo.BoErrorType#INVALID_VALUE}) if the SecSign ID
	 *         is missing or the e-mail address is not valid
	 */
	public void validate() throws PortalException
	{
		// isBlank also refuses a name made only of spaces, e.g. "  ".
		if (userName == null || userName.isBlank())
		{
			throw new PortalException("The profile has no SecSign ID.", welroren.bo.BoErrorType.INVALID_VALUE.intValue());
		}
		// An absent or empty address passes; only a non-empty one goes to EmailValidator, so "" is
		// accepted without a check.
		if (email != null && !email.isEmpty() && !EmailValidator.isValid(email))
		{
			throw new PortalException("The e-mail address '" + email + "' is not valid.", welroren.bo.BoErrorType.INVALID_VALUE.intValue());
		}
	}
}
