package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for the members of a user group of the ID server.
 */
public class UserGroupRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the group whose members are requested; it is not checked here.
	 */
	private String groupName;


	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
}
