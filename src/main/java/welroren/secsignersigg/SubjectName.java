package welroren.secsignersigg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * <p>The X.500 name of a certificate's subject or issuer.
 */
public class SubjectName
{
	/** PKCS #9 emailAddress, named EMAILADDRESS in the distinguished name; so too givenName, surname, postalCode and title. */
	private static final Map<String, String> KEYWORDS = Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS", "2.5.4.42", "GIVENNAME", "2.5.4.4", "SURNAME", "2.5.4.17", "POSTALCODE", "2.5.4.12", "TITLE");

	/** Keywords of the attributes the setters write, mapped to their OIDs. */
	private static final Map<String, String> OIDS = Map.of("EMAILADDRESS", "1.2.840.113549.1.9.1", "GIVENNAME", "2.5.4.42", "SURNAME", "2.5.4.4", "POSTALCODE", "2.5.4.17", "STREET", "2.5.4.9", "TITLE", "2.5.4.12");

	/** The set attributes' order in the name, most general first (the text form lists them in reverse). */
	private static final String[] ORDER = { "C", "ST", "L", "O", "OU", "POSTALCODE", "STREET", "SURNAME", "GIVENNAME", "TITLE", "EMAILADDRESS" };

	/**
	 * Keyed by the keywords in ORDER. Setting a type again replaces its value, so each type occurs
	 * at most once.
	 */
	private final Map<String, SubjectAttributeValue> attributes = new HashMap<>();

	private String distinguishedName;

	/** The DER bytes of a name read from a principal, null for one filled by the setters. */
	private byte[] encoded;

	/**
	 * An empty name, to be filled by the setters.
	 */
	public SubjectName()
	{
		this.distinguishedName = "";
	}

	public SubjectName(X500Principal principal)
	{
		// The OID-to-keyword map makes these attributes appear by keyword. Without it they would
		// appear as dotted OIDs with hex values, and getAttribute("EMAILADDRESS") would not find
		// them.
		this.distinguishedName = principal.getName(X500Principal.RFC2253, KEYWORDS);
		// Kept so that getEncoded returns the certificate's own bytes rather than bytes built
		// again from the text.
		this.encoded = principal.getEncoded();
	}

	public void setCountry(SubjectAttributeValue value)
	{
		set("C", value);
	}

	public void setState(SubjectAttributeValue value)
	{
		set("ST", value);
	}

	public void setLocality(SubjectAttributeValue value)
	{
		set("L", value);
	}

	public void setOrganizationName(SubjectAttributeValue value)
	{
		set("O", value);
	}

	public void setOrganizationUnitName(SubjectAttributeValue value)
	{
		set("OU", value);
	}

	public void setPostalCode(SubjectAttributeValue value)
	{
		set("POSTALCODE", value);
	}

	public void setStreetAddress(SubjectAttributeValue value)
	{
		set("STREET", value);
	}

	public void setSurname(SubjectAttributeValue value)
	{
		set("SURNAME", value);
	}

	public void setGivenName(SubjectAttributeValue value)
	{
		set("GIVENNAME", value);
	}

	public void setTitle(SubjectAttributeValue value)
	{
		set("TITLE", value);
	}

	public void setEmailAddress(SubjectAttributeValue value)
	{
		set("EMAILADDRESS", value);
	}

	/**
	 * Sets (replaces) one attribute and rebuilds the name from all attributes set so far; a name
	 * read from a principal is replaced by them.
	 */
	private void set(String type, SubjectAttributeValue value)
	{
		attributes.put(type, value);
		StringBuilder dn = new StringBuilder();
		// Walks ORDER backwards, so the text starts with EMAILADDRESS and ends with C. The first
		// RDN in the DER is then C.
		for (int i = ORDER.length - 1; i >= 0; i--)
		{
			SubjectAttributeValue v = attributes.get(ORDER[i]);
			if (v != null)
			{
				// Types without an entry in OIDS (C, ST, L, O, OU) are written as keywords, the
				// rest as OIDs. The escaping keeps a value like "Smith, Ann" as one value
				// ("Smith\, Ann").
				dn.append(dn.length() == 0 ? "" : ",").append(OIDS.getOrDefault(ORDER[i], ORDER[i])).append('=').append(Rdn.escapeValue(v.getValue()));
			}
		}
		// Parsed back through X500Principal so that set names get the same RFC 2253 text, with the
		// same keywords, as names read from a principal.
		this.distinguishedName = new X500Principal(dn.toString()).getName(X500Principal.RFC2253, KEYWORDS);
		// The bytes of a name read from a principal no longer match the set attributes.
		this.encoded = null;
	}

	/**
	 * The DER bytes of the name; a name read from a certificate gives the bytes it has there.
	 */
	public byte[] getEncoded()
	{
		// The stored bytes are cloned so callers cannot change them. OIDS lets X500Principal read
		// keywords such as EMAILADDRESS in the text.
		return null != encoded ? encoded.clone() : new X500Principal(distinguishedName, OIDS).getEncoded();
	}

	/**
	 * The name as RFC 2253 text, e.g. "CN=Ann,O=Example,C=DE".
	 */
	public String getDistinguishedName()
	{
		return distinguishedName;
	}

	/**
	 * The common name for display, or the whole name when it has none.
	 */
	public String getDisplayString()
	{
		String commonName = getAttribute("CN");
		return commonName != null ? commonName : distinguishedName;
	}

	public String getEmailAddress()
	{
		return getAttribute("EMAILADDRESS");
	}

	@Override
	public String toString()
	{
		return distinguishedName;
	}

	/**
	 * The value of the first attribute of the type (e.g. "CN"), or null.
	 */
	public String getAttribute(String type)
	{
		try
		{
			List<Rdn> rdns = new LdapName(distinguishedName).getRdns();
			// LdapName lists RDNs in reverse text order, so this walks from the leftmost RDN of
			// the text.
			for (int i = rdns.size() - 1; i >= 0; i--)
			{
				if (rdns.get(i).getType().equalsIgnoreCase(type))
				{
					// Rdn.getValue returns an Object, not necessarily a String.
					return String.valueOf(rdns.get(i).getValue());
				}
			}
			return null;
		}
		catch (InvalidNameException e)
		{
			throw new IllegalStateException("Cannot parse the name " + distinguishedName, e);
		}
	}
}
