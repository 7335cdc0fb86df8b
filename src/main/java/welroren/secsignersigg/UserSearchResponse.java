package welroren.secsignersigg;

/**
 * The SecSign IDs a {@link UserSearchRequest} found, with their profiles if it asked for them.
 */
public class UserSearchResponse extends GetUserResponse
{
	private static final long serialVersionUID = 1L;

	/** The number of SecSign IDs found. */
	public int getResultCount()
	{
		// A null user array counts as no results.
		return getUsers() == null ? 0 : getUsers().length;
	}
}
