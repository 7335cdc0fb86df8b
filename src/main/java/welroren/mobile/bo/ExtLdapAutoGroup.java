package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user group assigned automatically from an LDAP directory.
 */
public class ExtLdapAutoGroup extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists no attributes of its own, so defAttributes returns an empty array.
	 */
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
