/*
 * Records one membership, tying the ID in secSignId to a group by groupId, with both fields
 * listed. SecSignIdGroup, by contrast, holds its members as a String array.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A member of a SecSign ID group.
 */
public class SecSnIdGroupMbr extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "groupId", "secSignId" };

	private Long groupId;
	private String secSignId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getGroupId()
	{
		return groupId;
	}

	public void setGroupId(Long groupId)
	{
		this.groupId = groupId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}
}
