/*
 * Stores an org's named list of user group ids as one comma-separated string and parses it on
 * demand into a set of Long ids.
 */
package welroren.user.bo;

import java.util.LinkedHashSet;
import java.util.Set;

import welroren.secsignersigg.BaseConfig;

/**
 * A named set of user groups of an organisation.
 */
public class GroupTemplate extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name is listed but has no field in this class.
	 */
	private static final String[] attributeNames = { "orgId", "name", "userGroupIds" };

	private Long orgId;
	private String userGroupIds;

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

	public String getUserGroupIds()
	{
		return userGroupIds;
	}

	public void setUserGroupIds(String userGroupIds)
	{
		this.userGroupIds = userGroupIds;
	}

	/**
	 * The group ids of the comma-separated userGroupIds.
	 */
	public Set<Long> getUserGroupIdsList()
	{
		// A new LinkedHashSet each call keeps first-seen order and drops repeats, and changes to
		// it do not reach userGroupIds. Example: " 3,,7,3" gives [3, 7]; null gives an empty set.
		Set<Long> ids = new LinkedHashSet<>();
		if (userGroupIds != null)
		{
			for (String id : userGroupIds.split(","))
			{
				if (!id.isBlank())
				{
					// A non-numeric or out-of-range part throws NumberFormatException.
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
		return ids;
	}
}
