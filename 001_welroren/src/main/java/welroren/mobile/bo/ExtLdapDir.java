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
	private static final String[] attributeNames = { "ldapConnectorId", "loginAttribute", "userAttributeName", "options" };

	private Long ldapConnectorId;
	private String loginAttribute;
	private String userAttributeName;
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
		if (options == null)
		{
			return null;
		}
		Properties values = new Properties();
		try
		{
			values.load(new StringReader(options));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return values.getProperty(String.valueOf(useCase));
	}
}
