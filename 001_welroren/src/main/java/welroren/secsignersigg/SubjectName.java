package welroren.secsignersigg;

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
	/** PKCS #9 emailAddress, named EMAILADDRESS in the distinguished name. */
	private static final Map<String, String> KEYWORDS = Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS");

	private final String distinguishedName;

	public SubjectName(X500Principal principal)
	{
		this.distinguishedName = principal.getName(X500Principal.RFC2253, KEYWORDS);
	}

	/**
	 * The name as RFC 2253 text, e.g. "CN=Ann,O=Example,C=DE".
	 */
	public String getDistinguishedName()
	{
		return distinguishedName;
	}

	public String getEmailAddress()
	{
		return getAttribute("EMAILADDRESS");
	}

	/**
	 * The value of the first attribute of the type (e.g. "CN"), or null.
	 */
	public String getAttribute(String type)
	{
		try
		{
			List<Rdn> rdns = new LdapName(distinguishedName).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--)
			{
				if (rdns.get(i).getType().equalsIgnoreCase(type))
				{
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
