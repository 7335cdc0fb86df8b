/*
 * Describes how each subject field of a certificate is filled for one organisation. Every subject
 * field has an Integer mode and a String fixed value, stored side by side. The class only carries
 * these values: defAttributes reports their names, and every getter and setter passes a value
 * through unchanged. Adding a subject field means adding both its Mode and Value fields, their
 * accessors, and both names to the attribute list, so that the list keeps naming every field.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Certificate profile: per subject field a mode (how it is filled) and a fixed value.
 */
public class CertProfile extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Names 25 attributes: orgId, then each of the 12 subject fields' Mode name followed directly
	 * by its Value name, in the same order as the fields below.
	 */
	private static final String[] attributeNames = { "orgId", "givenNameMode", "givenNameValue", "surnameMode", "surnameValue", "titleMode", "titleValue", "countryMode", "countryValue", "stateMode", "stateValue", "localityMode", "localityValue", "streetAddressMode", "streetAddressValue", "postalCodeMode", "postalCodeValue", "organizationNameMode", "organizationNameValue", "organizationUnitNameMode", "organizationUnitNameValue", "emailAddressMode", "emailAddressValue", "userPrincipalNameMode", "userPrincipalNameValue" };

	/**
	 * The organisation the profile belongs to; it is boxed, so it is null when not set.
	 */
	private Long orgId;
	/**
	 * Modes are boxed Integers, so each can be null as well as a number; the code here gives no
	 * number a meaning and checks no range.
	 */
	private Integer givenNameMode;
	/**
	 * Values hold the fixed text for a field; a value may be set whatever its mode is, and nothing
	 * here ties the two together.
	 */
	private String givenNameValue;
	private Integer surnameMode;
	private String surnameValue;
	private Integer titleMode;
	private String titleValue;
	/**
	 * Country has its own mode and value like every other subject field; its value is a plain
	 * String whose format nothing here checks.
	 */
	private Integer countryMode;
	private String countryValue;
	private Integer stateMode;
	private String stateValue;
	private Integer localityMode;
	private String localityValue;
	private Integer streetAddressMode;
	private String streetAddressValue;
	private Integer postalCodeMode;
	private String postalCodeValue;
	private Integer organizationNameMode;
	private String organizationNameValue;
	private Integer organizationUnitNameMode;
	private String organizationUnitNameValue;
	private Integer emailAddressMode;
	private String emailAddressValue;
	/**
	 * This is the last pair in both the fields and the attribute list; a new subject field would
	 * follow here.
	 */
	private Integer userPrincipalNameMode;
	private String userPrincipalNameValue;

	/**
	 * Returns the class's one static array rather than a copy, so a caller that writes into it
	 * changes the names every CertProfile reports.
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/**
	 * Getters return the stored field as it is, null included; none fills in a default.
	 */
	public Integer getGivenNameMode()
	{
		return givenNameMode;
	}

	/**
	 * Setters accept null and any number, with no check against the value field of the same pair.
	 */
	public void setGivenNameMode(Integer givenNameMode)
	{
		this.givenNameMode = givenNameMode;
	}

	public String getGivenNameValue()
	{
		return givenNameValue;
	}

	public void setGivenNameValue(String givenNameValue)
	{
		this.givenNameValue = givenNameValue;
	}

	public Integer getSurnameMode()
	{
		return surnameMode;
	}

	public void setSurnameMode(Integer surnameMode)
	{
		this.surnameMode = surnameMode;
	}

	public String getSurnameValue()
	{
		return surnameValue;
	}

	public void setSurnameValue(String surnameValue)
	{
		this.surnameValue = surnameValue;
	}

	public Integer getTitleMode()
	{
		return titleMode;
	}

	public void setTitleMode(Integer titleMode)
	{
		this.titleMode = titleMode;
	}

	public String getTitleValue()
	{
		return titleValue;
	}

	public void setTitleValue(String titleValue)
	{
		this.titleValue = titleValue;
	}

	public Integer getCountryMode()
	{
		return countryMode;
	}

	public void setCountryMode(Integer countryMode)
	{
		this.countryMode = countryMode;
	}

	public String getCountryValue()
	{
		return countryValue;
	}

	public void setCountryValue(String countryValue)
	{
		this.countryValue = countryValue;
	}

	public Integer getStateMode()
	{
		return stateMode;
	}

	public void setStateMode(Integer stateMode)
	{
		this.stateMode = stateMode;
	}

	public String getStateValue()
	{
		return stateValue;
	}

	public void setStateValue(String stateValue)
	{
		this.stateValue = stateValue;
	}

	public Integer getLocalityMode()
	{
		return localityMode;
	}

	public void setLocalityMode(Integer localityMode)
	{
		this.localityMode = localityMode;
	}

	public String getLocalityValue()
	{
		return localityValue;
	}

	public void setLocalityValue(String localityValue)
	{
		this.localityValue = localityValue;
	}

	public Integer getStreetAddressMode()
	{
		return streetAddressMode;
	}

	public void setStreetAddressMode(Integer streetAddressMode)
	{
		this.streetAddressMode = streetAddressMode;
	}

	public String getStreetAddressValue()
	{
		return streetAddressValue;
	}

	public void setStreetAddressValue(String streetAddressValue)
	{
		this.streetAddressValue = streetAddressValue;
	}

	public Integer getPostalCodeMode()
	{
		return postalCodeMode;
	}

	public void setPostalCodeMode(Integer postalCodeMode)
	{
		this.postalCodeMode = postalCodeMode;
	}

	public String getPostalCodeValue()
	{
		return postalCodeValue;
	}

	public void setPostalCodeValue(String postalCodeValue)
	{
		this.postalCodeValue = postalCodeValue;
	}

	public Integer getOrganizationNameMode()
	{
		return organizationNameMode;
	}

	public void setOrganizationNameMode(Integer organizationNameMode)
	{
		this.organizationNameMode = organizationNameMode;
	}

	public String getOrganizationNameValue()
	{
		return organizationNameValue;
	}

	public void setOrganizationNameValue(String organizationNameValue)
	{
		this.organizationNameValue = organizationNameValue;
	}

	public Integer getOrganizationUnitNameMode()
	{
		return organizationUnitNameMode;
	}

	public void setOrganizationUnitNameMode(Integer organizationUnitNameMode)
	{
		this.organizationUnitNameMode = organizationUnitNameMode;
	}

	public String getOrganizationUnitNameValue()
	{
		return organizationUnitNameValue;
	}

	public void setOrganizationUnitNameValue(String organizationUnitNameValue)
	{
		this.organizationUnitNameValue = organizationUnitNameValue;
	}

	public Integer getEmailAddressMode()
	{
		return emailAddressMode;
	}

	public void setEmailAddressMode(Integer emailAddressMode)
	{
		this.emailAddressMode = emailAddressMode;
	}

	public String getEmailAddressValue()
	{
		return emailAddressValue;
	}

	public void setEmailAddressValue(String emailAddressValue)
	{
		this.emailAddressValue = emailAddressValue;
	}

	public Integer getUserPrincipalNameMode()
	{
		return userPrincipalNameMode;
	}

	public void setUserPrincipalNameMode(Integer userPrincipalNameMode)
	{
		this.userPrincipalNameMode = userPrincipalNameMode;
	}

	public String getUserPrincipalNameValue()
	{
		return userPrincipalNameValue;
	}

	public void setUserPrincipalNameValue(String userPrincipalNameValue)
	{
		this.userPrincipalNameValue = userPrincipalNameValue;
	}
}
