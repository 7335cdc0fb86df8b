package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.bo.BoErrorType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * DAO for the memberships of user ids in user groups.
 */
public class UserRoleRepository extends BaseDao<UserRole>
{
	/**
	 * The request and database contexts are handed to BaseDao, and the group lookups made here
	 * reuse them.
	 */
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
		// The group must belong to the given org; a group id from another org is refused rather
		// than joined.
		if (groups.findGroup(userGroupId, orgId, connection) == null)
		{
			throw new ConfigException(2, "Org " + orgId + " has no user group " + userGroupId + ".");
		}
		// Returns without writing when the membership exists, so repeated calls add only one row.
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
	 * Makes the user id a member of the SysAdmin group of its org, unless it is one already.
	 *
	 * @throws ConfigException if there is no such user id or its org has no SysAdmin group
	 */
	public void addToSysAdminGroup(Long userIdId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		UserId userId = new UserIdRepository(requestContext, dbContext).findById(userIdId, connection);
		if (userId == null)
		{
			throw new ConfigException(2, "There is no user id " + userIdId + ".");
		}
		// The SysAdmin group is looked up in the user id's own org only, not in the orgs above it.
		Long groupId = new UserGroupDao2(requestContext, dbContext).findGroupId(PermissionRole.SYSADMIN_GROUP, userId.getOrgId(), connection);
		if (groupId == null)
		{
			throw new ConfigException(2, "Org " + userId.getOrgId() + " has no " + PermissionRole.SYSADMIN_GROUP + " group.");
		}
		addToGroup(userIdId, groupId, userId.getOrgId(), connection);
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
			// Limits the memberships to groups whose org is orgId, through an IN condition on
			// those groups.
			pattern.addCondition("userGroupId", BaseConfig.IN, groups);
		}
		catch (QueryException e)
		{
			throw new IllegalStateException("UserRole has no attribute userGroupId", e);
		}
		// A null user id gives an empty list without a query.
		return userIdId == null ? List.of() : find(pattern, connection);
	}

	/**
	 * Makes the user id a member of exactly the named groups among the groups of the org and of the
	 * orgs above it; a name is looked up in the org first, then upwards. Nothing is changed when a
	 * name is unknown: the answer then has status 1 and names it; else status 0.
	 *
	 * @throws ValidationException2 if the request has no user id or no org
	 */
	public ServiceResponse updateUserGroups(Connection connection, UserGroupUpdateRequest request) throws ConfigException, SQLException, ValidationException2
	{
		// A user id of 0 counts as missing.
		if (request.getUserIdId() == 0L)
		{
			throw new ValidationException2(request, "userIdId", BoErrorType.VALUE_MISSING);
		}
		if (request.getOrgId() == null)
		{
			throw new ValidationException2(request, "orgId", BoErrorType.VALUE_MISSING);
		}
		List<Long> orgIds = new ArrayList<>();
		// Collects the org and its parents, nearest first. The walk stops at the top or at an org
		// already seen, so a cycle ends it.
		for (Long org = request.getOrgId(); org != null && !orgIds.contains(org); org = OrgHierarchy.getParent(org, connection))
		{
			orgIds.add(org);
		}
		UserGroupDao2 groups = new UserGroupDao2(requestContext, dbContext);
		// Duplicate names, or names that resolve to the same group, give one membership.
		Set<Long> wanted = new LinkedHashSet<>();
		// No group names means no wanted groups, so every membership in these orgs is removed.
		for (String name : request.getGroupNames() == null ? new String[0] : request.getGroupNames())
		{
			Long groupId = null;
			for (int i = 0; groupId == null && i < orgIds.size(); i++)
			{
				groupId = groups.findGroupId(name, orgIds.get(i), connection);
			}
			if (groupId == null)
			{
				// Returns before any delete or insert, so an unknown name leaves all memberships
				// as they were.
				return new ServiceResponse(1, "Unknown user group '" + name + "'.");
			}
			wanted.add(groupId);
		}
		Long userIdId = request.getUserIdId();
		for (Long org : orgIds)
		{
			for (UserRole role : findUserRoles(userIdId, org, connection))
			{
				// A kept membership is removed from wanted so it is not inserted again.
				// Memberships in groups of orgs outside the walk are left alone.
				if (!wanted.remove(role.getUserGroupId()))
				{
					delete(role, connection);
				}
			}
		}
		// The groups left here are the ones the user id is not yet a member of.
		for (Long groupId : wanted)
		{
			UserRole role = newEntity();
			role.setUserIdId(userIdId);
			role.setUserGroupId(groupId);
			try
			{
				insert(role, connection);
			}
			catch (QueryException e)
			{
				throw new ConfigException("Cannot add user id " + userIdId + " to user group " + groupId + ": " + e.getMessage(), e);
			}
		}
		return new ServiceResponse(0, "OK");
	}
}
