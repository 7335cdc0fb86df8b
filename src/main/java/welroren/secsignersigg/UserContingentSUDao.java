package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserContingentSU;

/**
 * DAO for the contingents granted by sign-up invites.
 */
public class UserContingentSUDao extends BaseDao<UserContingentSU>
{
	public UserContingentSUDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserContingentSU newEntity()
	{
		return new UserContingentSU();
	}

	/**
	 * Stores the contingents for the invite.
	 */
	public void createContingents(Long signUpInviteId, List<UserContingentSU> contingents, Connection connection)
		throws SQLException, ConfigException, QueryException
	{
		// Each contingent gets the invite id before its insert, replacing any id it held, so the
		// list entries are changed in place. An empty list inserts nothing, and the loop stops at
		// the first failing insert.
		for (UserContingentSU contingent : contingents)
		{
			contingent.setSignUpInviteId(signUpInviteId);
			insert(contingent, connection);
		}
	}

	/**
	 * Deletes the contingents of the invite.
	 *
	 * @return the number of contingents deleted
	 */
	public long deleteByInviteId(Long signUpInviteId, Connection connection) throws SQLException, ConfigException
	{
		UserContingentSU pattern = newEntity();
		// A null id fails here with NullPointerException, before delete is called.
		pattern.setSignUpInviteId(Objects.requireNonNull(signUpInviteId, "The invite id is null"));
		return delete(pattern, connection);
	}
}
