package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersUsrIdSecSignId;

/**
 * The members of the user group of a {@link UserGroupRequest}.
 */
public class UserGroupMembersResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, not copied, so callers share it.
	 */
	private PersUsrIdSecSignId[] members;


	public PersUsrIdSecSignId[] getMembers()
	{
		return members;
	}

	public void setMembers(PersUsrIdSecSignId[] members)
	{
		this.members = members;
	}
}
