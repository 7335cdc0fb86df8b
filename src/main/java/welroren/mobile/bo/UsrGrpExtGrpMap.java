/*
 * Pairs one userGroupId with one extUserGroupId as a two-attribute record. Nothing here checks
 * that either id is set or that a pair is unique.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Maps a user group to an external user group.
 */
public class UsrGrpExtGrpMap extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "userGroupId", "extUserGroupId" };

	/**
	 * Both ids are Long objects, so either one stays null until it is set.
	 */
	private Long userGroupId;
	private Long extUserGroupId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public Long getExtUserGroupId()
	{
		return extUserGroupId;
	}

	public void setExtUserGroupId(Long extUserGroupId)
	{
		this.extUserGroupId = extUserGroupId;
	}
}
