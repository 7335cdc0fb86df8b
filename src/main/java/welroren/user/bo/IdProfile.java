/*
 * Holds the profile of a user id as plain fields: names, organisational data, postal address,
 * directory identifiers, language, a mobile number with a verified flag, and flags paired with
 * title, names, e-mail, department and company. Through ProfileData it can stand in for a Person
 * wherever only title, names and e-mail are read. The names returned by defAttributes cover every
 * field except secSignId, which is set separately.
 */
package welroren.user.bo;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BaseConfig;

/**
 * The profile (names, contact and address data) of a user id.
 */
public class IdProfile extends BaseConfig implements ProfileData
{
	private static final long serialVersionUID = 1L;
	/**
	 * The 27 names match the fields below one to one and in the same order; keep the two in step
	 * when adding a column, and never write into this array, which all instances share.
	 */
	private static final String[] attributeNames = {
		"userIdId", "title", "firstName", "lastName", "emailAddress", "commonName", "position", "companyName",
		"department", "address1", "zipCode", "city", "state", "country", "idName", "userPrincipalName",
		"adObjectGUID", "language", "mobilPhoneNr", "mobilPhoneNrVerifd", "titlePublic", "firstNamePublic",
		"lastNamePublic", "emailAddressPublic", "departmentPublic", "companyNamePublic", "extLdapDirId"
	};

	/**
	 * Links the profile to its user id; nullable like every wrapper field here, so unbox only
	 * after a null check.
	 */
	private Long userIdId;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	/**
	 * commonName is stored apart from firstName and lastName; nothing here builds it from them, so
	 * a name change leaves it as it was.
	 */
	private String commonName;
	private String position;
	private String companyName;
	private String department;
	private String address1;
	private String zipCode;
	private String city;
	private String state;
	private String country;
	private String idName;
	/**
	 * userPrincipalName and adObjectGUID are kept as plain strings; no format is checked here.
	 */
	private String userPrincipalName;
	private String adObjectGUID;
	private String language;
	private String mobilPhoneNr;
	/**
	 * The verified flag is separate from mobilPhoneNr: setMobilPhoneNr does not reset it, so a
	 * caller changing the number must also set this.
	 */
	private Boolean mobilPhoneNrVerifd;
	/**
	 * Each of the six flags pairs by name with one field, titlePublic with title and so on; null,
	 * FALSE and TRUE are distinct, so read them with Boolean.TRUE.equals rather than by unboxing.
	 */
	private Boolean titlePublic;
	private Boolean firstNamePublic;
	private Boolean lastNamePublic;
	private Boolean emailAddressPublic;
	private Boolean departmentPublic;
	private Boolean companyNamePublic;
	private Long extLdapDirId;
	/**
	 * transient, so Java serialization skips it and a deserialized profile has null here until
	 * setSecSignId is called again.
	 */
	private transient SecSignID secSignId;

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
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

	public String getCommonName()
	{
		return commonName;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getDepartment()
	{
		return department;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getAddress1()
	{
		return address1;
	}

	public void setAddress1(String address1)
	{
		this.address1 = address1;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getIdName()
	{
		return idName;
	}

	public void setIdName(String idName)
	{
		this.idName = idName;
	}

	public String getUserPrincipalName()
	{
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName)
	{
		this.userPrincipalName = userPrincipalName;
	}

	public String getAdObjectGUID()
	{
		return adObjectGUID;
	}

	public void setAdObjectGUID(String adObjectGUID)
	{
		this.adObjectGUID = adObjectGUID;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getMobilPhoneNr()
	{
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr)
	{
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Boolean getMobilPhoneNrVerifd()
	{
		return mobilPhoneNrVerifd;
	}

	public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd)
	{
		this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
	}

	public Boolean getTitlePublic()
	{
		return titlePublic;
	}

	public void setTitlePublic(Boolean titlePublic)
	{
		this.titlePublic = titlePublic;
	}

	public Boolean getFirstNamePublic()
	{
		return firstNamePublic;
	}

	public void setFirstNamePublic(Boolean firstNamePublic)
	{
		this.firstNamePublic = firstNamePublic;
	}

	public Boolean getLastNamePublic()
	{
		return lastNamePublic;
	}

	public void setLastNamePublic(Boolean lastNamePublic)
	{
		this.lastNamePublic = lastNamePublic;
	}

	public Boolean getEmailAddressPublic()
	{
		return emailAddressPublic;
	}

	public void setEmailAddressPublic(Boolean emailAddressPublic)
	{
		this.emailAddressPublic = emailAddressPublic;
	}

	public Boolean getDepartmentPublic()
	{
		return departmentPublic;
	}

	public void setDepartmentPublic(Boolean departmentPublic)
	{
		this.departmentPublic = departmentPublic;
	}

	public Boolean getCompanyNamePublic()
	{
		return companyNamePublic;
	}

	public void setCompanyNamePublic(Boolean companyNamePublic)
	{
		this.companyNamePublic = companyNamePublic;
	}

	public Long getExtLdapDirId()
	{
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId)
	{
		this.extLdapDirId = extLdapDirId;
	}

	/**
	 * The SecSign ID the profile was looked up for; not a column.
	 */
	public SecSignID getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId)
	{
		this.secSignId = secSignId;
	}
}
