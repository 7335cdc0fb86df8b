/*
 * Describes an organisation's external LDAP directory: connector and organisation ids, the server
 * URL and bind credentials, the search base, two attribute names and a free options text. Besides
 * plain accessors, getOption reads one value per use case out of that options text, parsing it as
 * Java properties on every call.
 */
package welroren.mobile.bo;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import welroren.secsignersigg.BaseConfig;

/**
 * An external LDAP directory of an organisation.
 */
public class ExtLdapDir extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "ldapConnectorId", "loginAttribute", "userAttributeName", "options",
		"orgId", "serverUrl", "bindDn", "bindPassword", "baseDn" };

	private Long ldapConnectorId;
	private Long orgId;
	/** The LDAP server: ldap://host:port or ldaps://host:port, optionally with the base DN. */
	private String serverUrl;
	private String bindDn;
	private String bindPassword;
	/** Where user and group searches start; the server URL's base DN when not set. */
	private String baseDn;
	private String loginAttribute;
	private String userAttributeName;
	/**
	 * Properties-format text with use case numbers as keys; getOption is the reader for it.
	 */
	private String options;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getLdapConnectorId()
	{
		return ldapConnectorId;
	}

	public void setLdapConnectorId(Long ldapConnectorId)
	{
		this.ldapConnectorId = ldapConnectorId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	public void setServerUrl(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	public String getBindDn()
	{
		return bindDn;
	}

	public void setBindDn(String bindDn)
	{
		this.bindDn = bindDn;
	}

	public String getBindPassword()
	{
		return bindPassword;
	}

	public void setBindPassword(String bindPassword)
	{
		this.bindPassword = bindPassword;
	}

	public String getBaseDn()
	{
		return baseDn;
	}

	public void setBaseDn(String baseDn)
	{
		this.baseDn = baseDn;
	}

	public String getLoginAttribute()
	{
		return loginAttribute;
	}

	public void setLoginAttribute(String loginAttribute)
	{
		this.loginAttribute = loginAttribute;
	}

	public String getUserAttributeName()
	{
		return userAttributeName;
	}

	public void setUserAttributeName(String userAttributeName)
	{
		this.userAttributeName = userAttributeName;
	}

	public String getOptions()
	{
		return options;
	}

	public void setOptions(String options)
	{
		this.options = options;
	}

	/**
	 * The option of the use case from the options text, whose lines read "useCase=value".
	 */
	public String getOption(int useCase)
	{
		// Without an options text there is no option for any use case; an empty text parses to no
		// entries and so also yields null.
		if (options == null)
		{
			return null;
		}
		// Parsed afresh on each call, so a setOptions change shows at once. For options
		// "3=uid\n5=mail", getOption(5) looks up key "5" and returns "mail", while getOption(4)
		// returns null. Properties.load also accepts ':' or a space as separator, skips lines
		// starting with '#' or '!', and keeps the last value of a duplicate key.
		Properties values = new Properties();
		try
		{
			values.load(new StringReader(options));
		}
		catch (IOException e)
		{
			// The checked IOException from load is rethrown unchecked, so callers of getOption
			// need no throws clause.
			throw new IllegalStateException(e);
		}
		return values.getProperty(String.valueOf(useCase));
	}
}
