package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The profiles of the SecSign IDs of a {@link UserRequest}, in their order; null for one the ID
 * server does not know.
 */
public class GetUserResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * Index i answers the request's i-th ID; null where that ID is unknown.
	 */
	private SecSignUser[] users;


	public SecSignUser[] getUsers()
	{
		return users;
	}

	public void setUsers(SecSignUser[] users)
	{
		this.users = users;
	}
}
