/*
 * Links one user id to one user group through their ids. The two attributes are listed in the same
 * order as the fields.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The membership of a user id in a user group.
 */
public class UserRole extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "userIdId", "userGroupId" };

	/**
	 * Both ids are nullable Longs. Nothing here checks that they are set or that they point to
	 * existing rows.
	 */
	private Long userIdId;
	private Long userGroupId;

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

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}
}
