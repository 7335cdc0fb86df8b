/*
 * Links one email group to one user group by holding just their two ids; it loads neither side and
 * checks neither id.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Assigns an email group to a user group.
 */
public class EMailGroupUserGrps extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Both names match the two fields declared below.
	 */
	private static final String[] attributeNames = { "emailGroupId", "genericUserGroupId" };

	private Long emailGroupId;
	/**
	 * Either id may be null; nothing here requires both to be set before use.
	 */
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getEmailGroupId()
	{
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId)
	{
		this.emailGroupId = emailGroupId;
	}

	public Long getGenericUserGroupId()
	{
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId)
	{
		this.genericUserGroupId = genericUserGroupId;
	}
}
