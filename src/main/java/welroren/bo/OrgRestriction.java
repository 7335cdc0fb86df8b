/*
 * Holds an orgId and the largest number of SecSign users allowed, both as Long values listed by
 * defAttributes.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Limits of a tenant set by its organisation.
 */
public class OrgRestriction extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "maxSecSignUsers" };

	private Long orgId;
	/**
	 * A boxed Long that may be null; there is no range check, so zero or a negative count is
	 * stored unchanged.
	 */
	private Long maxSecSignUsers;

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

	public Long getMaxSecSignUsers()
	{
		return maxSecSignUsers;
	}

	public void setMaxSecSignUsers(Long maxSecSignUsers)
	{
		this.maxSecSignUsers = maxSecSignUsers;
	}
}
