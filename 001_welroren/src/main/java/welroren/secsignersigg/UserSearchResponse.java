package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The SecSign IDs a {@link UserSearchRequest} found, with their profiles if it asked for them.
 */
public class UserSearchResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	private SecSignUser[] users;

	public SecSignUser[] getUsers()
	{
		return users;
	}

	public void setUsers(SecSignUser[] users)
	{
		this.users = users;
	}

	/** The number of SecSign IDs found. */
	public int getResultCount()
	{
		return users == null ? 0 : users.length;
	}
}
