package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * <p>A user entry found at an LDAP server: its attributes (names compared ignoring case, each with
 * its values) and the profile made from them.
 */
public class LdapUserEntry
{
	private final Map<String, List<Object>> attributes;

	public LdapUserEntry(Map<String, List<Object>> attributes)
	{
		// The map is kept as given. Attribute names are compared ignoring case only if the map
		// does so, as the TreeMap built by LdapUserSearch does.
		this.attributes = attributes;
	}

	public Map<String, List<Object>> getAttributes()
	{
		return attributes;
	}

	/**
	 * The user's profile from the entry's attributes (the usual Active Directory / inetOrgPerson
	 * names: givenName, sn, mail, cn, title, department, company, mobile, userPrincipalName,
	 * objectGUID).
	 */
	public IdProfile getProfile()
	{
		// An attribute missing from the entry leaves its profile field null.
		IdProfile profile = new IdProfile();
		profile.setFirstName(value("givenName"));
		profile.setLastName(value("sn"));
		profile.setEmailAddress(value("mail"));
		profile.setCommonName(value("cn"));
		profile.setTitle(value("title"));
		profile.setDepartment(value("department"));
		profile.setCompanyName(value("company"));
		profile.setMobilPhoneNr(value("mobile"));
		profile.setUserPrincipalName(value("userPrincipalName"));
		// objectGUID is held as bytes, so firstValue gives it Base64-encoded.
		profile.setAdObjectGUID(value("objectGUID"));
		return profile;
	}

	private String value(String attributeName)
	{
		return LdapUserSearch.firstValue(attributes.get(attributeName), attributeName);
	}
}
