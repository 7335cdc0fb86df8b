package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;

/**
 * DAO for the memberships of user ids in user groups.
 */
public class UserRoleRepository extends BaseDao<UserRole>
{
	public UserRoleRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserRole newEntity()
	{
		return new UserRole();
	}

	/**
	 * Makes the user id a member of the group of the org, unless it is one already.
	 *
	 * @throws ConfigException if the org has no group with the id
	 */
	public void addToGroup(Long userIdId, Long userGroupId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		UserGroupDao2 groups = new UserGroupDao2(requestContext, dbContext);
		if (groups.findGroup(userGroupId, orgId, connection) == null)
		{
			throw new ConfigException(2, "Org " + orgId + " has no user group " + userGroupId + ".");
		}
		if (groups.isMember(userIdId, userGroupId, connection))
		{
			return;
		}
		UserRole role = newEntity();
		role.setUserIdId(userIdId);
		role.setUserGroupId(userGroupId);
		try
		{
			insert(role, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot add user id " + userIdId + " to user group " + userGroupId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The memberships of the user id in the groups of the org.
	 */
	public List<UserRole> findUserRoles(Long userIdId, Long orgId, Connection connection) throws SQLException
	{
		UserRole pattern = newEntity();
		pattern.setUserIdId(userIdId);
		UserGroup groups = new UserGroup();
		groups.setOrgId(orgId);
		try
		{
			pattern.addCondition("userGroupId", BaseConfig.IN, groups);
		}
		catch (QueryException e)
		{
			throw new IllegalStateException("UserRole has no attribute userGroupId", e);
		}
		return userIdId == null ? List.of() : find(pattern, connection);
	}
}
