/*
 * Keeps an organisation's user group. Only orgId is declared here; name is listed as an attribute
 * but has no field in this class.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user group of an organisation.
 */
public class UserGroup extends BaseConfig implements Group
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "name" };

	private Long orgId;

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
}
