/*
 * Ties an external user group to its organisation through a nullable orgId, and reports orgId and
 * name as its attribute names through defAttributes.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user group of an external directory.
 */
public class ExtUserGroup extends BaseConfig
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
