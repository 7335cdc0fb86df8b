/*
 * Holds a user id's PIN/TAN account as three plain properties: the user id's id, the
 * organisation's id and an external account name, whose names defAttributes hands to BaseConfig.
 */
package welroren.pintan.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The PIN/TAN account of a user id.
 */
public class Pin extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each name matches a getter/setter pair below; a new field is listed by defAttributes only if
	 * its name is added here too.
	 */
	private static final String[] attributeNames = { "userIdId", "orgId", "extAccountName" };

	private Long userIdId;
	private Long orgId;
	private String extAccountName;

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

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getExtAccountName()
	{
		return extAccountName;
	}

	public void setExtAccountName(String extAccountName)
	{
		this.extAccountName = extAccountName;
	}
}
