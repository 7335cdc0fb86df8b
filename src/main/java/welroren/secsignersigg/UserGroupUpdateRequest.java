package welroren.secsignersigg;

/**
 * The groups a user id is to be a member of in an org, by name (UserRoleRepository.updateUserGroups).
 */
public class UserGroupUpdateRequest
{
	/**
	 * userIdId is a primitive, so an unset request carries 0 rather than null; orgId may be null.
	 */
	private long userIdId;
	private String[] groupNames;
	private Long orgId;

	public long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String[] getGroupNames()
	{
		return groupNames;
	}

	public void setGroupNames(String[] groupNames)
	{
		this.groupNames = groupNames;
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
