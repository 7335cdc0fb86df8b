package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * DAO for the user ids.
 */
public class UserIdRepository extends BaseDao<UserId>
{
	public UserIdRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserId newEntity()
	{
		return new UserId();
	}

	/**
	 * Stores a new user id of the org.
	 */
	public UserId createUserId(Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		UserId userId = newEntity();
		userId.setOrgId(orgId);
		insert(userId, connection);
		return userId;
	}

	/**
	 * The number of user ids of the org.
	 */
	public long countByOrgId(Long orgId, Connection connection) throws SQLException
	{
		UserId pattern = newEntity();
		pattern.setOrgId(orgId);
		return orgId == null ? 0 : count(pattern, connection);
	}

	/**
	 * The e-mail address of the user id's profile, or null.
	 */
	public String findEmail(Long userIdId, Connection connection) throws SQLException
	{
		IdProfile profile = new ProfileFactory(requestContext, dbContext).loadProfile(userIdId, connection);
		return profile == null ? null : profile.getEmailAddress();
	}

	/** The user id under which the system itself acts (e.g. starts portfolios); no user has it. */
	public static final Long SYSTEM_USER_ID = 0L;
}
