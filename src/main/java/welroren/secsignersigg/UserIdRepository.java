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
		// Only orgId is set before insert; callers such as createExternalUser read getId from the
		// returned object.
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
		// A null orgId returns 0 without running a query.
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

	/**
	 * The user ids of the org that meet all conditions; the attributes known are
	 * {@link SearchCondition#EXTERNAL_GUID}.
	 *
	 * @throws ConfigException for an attribute not known
	 */
	public UserId[] findByConditions(Long orgId, SearchCondition[] conditions, Connection connection) throws SQLException, ConfigException
	{
		// Null means no condition seen yet. Each condition intersects its matches with those found
		// so far, so all must hold. Example: GUID matches {1,2} and {2,3} leave {2}.
		java.util.Set<Long> found = null;
		for (SearchCondition condition : conditions)
		{
			if (!SearchCondition.EXTERNAL_GUID.equals(condition.getAttribute()))
			{
				throw new ConfigException(112, "Users cannot be searched by " + condition.getAttribute() + ".");
			}
			IdProfile pattern = new IdProfile();
			pattern.setAdObjectGUID(condition.getValue());
			java.util.Set<Long> matching = new java.util.HashSet<>();
			for (IdProfile profile : DaoFactory.getDao(ProfileFactory.class).find(pattern, connection))
			{
				matching.add(profile.getUserIdId());
			}
			if (null != found)
			{
				matching.retainAll(found);
			}
			found = matching;
		}
		java.util.List<UserId> users = new java.util.ArrayList<>();
		// No conditions give an empty array. A null orgId accepts users of any org, and ids
		// without a stored user are dropped.
		for (Long userIdId : null == found ? java.util.Set.<Long>of() : found)
		{
			UserId user = findById(userIdId, connection);
			if (null != user && (null == orgId || orgId.equals(user.getOrgId())))
			{
				users.add(user);
			}
		}
		return users.toArray(new UserId[0]);
	}

	/** The user id under which the system itself acts (e.g. starts portfolios); no user has it. */
	public static final Long SYSTEM_USER_ID = 0L;
}
