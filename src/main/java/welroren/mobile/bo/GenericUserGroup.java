package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A group reference usable across group kinds: type 1 a user group, type 2 an external user group.
 */
public class GenericUserGroup extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name is listed without a field or accessor in this class.
	 */
	private static final String[] attributeNames = { "orgId", "name", "type", "userGroupId" };

	private Long orgId;
	private Long type;
	/**
	 * Read together with type; the id alone does not say which kind of group it names.
	 */
	private Long userGroupId;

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

	public Long getType()
	{
		return type;
	}

	public void setType(Long type)
	{
		this.type = type;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}
}
