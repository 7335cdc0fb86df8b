package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;

/**
 * DAO for the user groups; the members of a group are its UserRole rows.
 */
public class UserGroupDao2 extends BaseDao<UserGroup>
{
	public UserGroupDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserGroup newEntity()
	{
		return new UserGroup();
	}

	/**
	 * The group of the org with the name (ignoring case), or null (also for a null name).
	 */
	public UserGroup findByName(String name, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		if (name == null)
		{
			return null;
		}
		UserGroup pattern = newEntity();
		// The value is lowered with the ROOT locale and the column is compared through LOWER.
		// Matching then ignores case no matter what the default locale is, for example a Turkish
		// one.
		pattern.setName(name.toLowerCase(Locale.ROOT));
		pattern.setColumnFunction("name", BaseConfig.LOWER);
		pattern.setOrgId(orgId);
		// No order is set, so with several matching rows the one returned first wins.
		return first(pattern, connection);
	}

	/**
	 * The id of the group of the org with the name, or null.
	 */
	public Long findGroupId(String name, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		UserGroup group = findByName(name, orgId, connection);
		return group == null ? null : group.getId();
	}

	/**
	 * The group with the id if it belongs to the org, else null (also for a null id).
	 */
	public UserGroup findGroup(Long userGroupId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		if (userGroupId == null)
		{
			return null;
		}
		UserGroup pattern = newEntity();
		pattern.setId(userGroupId);
		// The org is part of the pattern, so an id from another org yields null.
		pattern.setOrgId(orgId);
		return first(pattern, connection);
	}

	/**
	 * The groups of the org, by name.
	 */
	public List<UserGroup> findByOrg(Connection connection, Long orgId) throws SQLException
	{
		UserGroup pattern = newEntity();
		pattern.setOrgId(orgId);
		pattern.setOrderBy("name");
		// For a null org no query runs and an immutable empty list is returned.
		return orgId == null ? List.of() : find(pattern, connection);
	}

	/**
	 * The user ids of the members of the group.
	 */
	public Long[] findUserIds(Long userGroupId, Connection connection) throws SQLException
	{
		UserRole pattern = new UserRole();
		pattern.setUserGroupId(userGroupId);
		// A null group id gives an empty array without a query. A user with several role rows in
		// the group appears once per row.
		return userGroupId == null ? new Long[0]
			: new UserRoleRepository(requestContext, dbContext).find(pattern, connection).stream().map(UserRole::getUserIdId).toArray(Long[]::new);
	}

	/**
	 * The ids of the groups the user id is a member of.
	 */
	public Set<Long> findGroupIdsOfUser(Long userIdId, Connection connection) throws SQLException
	{
		// The LinkedHashSet drops duplicate group ids and keeps the order of the role rows.
		// findGroups returns that order when it does not sort.
		Set<Long> ids = new LinkedHashSet<>();
		if (userIdId != null)
		{
			UserRole pattern = new UserRole();
			pattern.setUserIdId(userIdId);
			new UserRoleRepository(requestContext, dbContext).find(pattern, connection).forEach(role -> ids.add(role.getUserGroupId()));
		}
		return ids;
	}

	/**
	 * The groups the user id is a member of (in any org).
	 *
	 * @param reservedOnly only the reserved groups (SysAdmin and the permission roles' groups)
	 * @param sortByName   ordered by group name, else in the order of the memberships
	 */
	public List<UserGroup> findGroups(Long userIdId, boolean reservedOnly, boolean sortByName, Connection connection) throws SQLException
	{
		List<UserGroup> groups = new ArrayList<>();
		for (Long groupId : findGroupIdsOfUser(userIdId, connection))
		{
			// Ids that no longer resolve to a group are skipped.
			UserGroup group = findById(groupId, connection);
			if (group != null && (!reservedOnly || OrgAccess.isReservedGroup(group.getName())))
			{
				groups.add(group);
			}
		}
		if (sortByName)
		{
			// The order ignores case, and groups with a null name come last.
			groups.sort(Comparator.comparing(UserGroup::getName, Comparator.nullsLast(String::compareToIgnoreCase)));
		}
		return groups;
	}

	/**
	 * Whether the user id is a member of the group.
	 */
	public boolean isMember(Long userIdId, Long userGroupId, Connection connection) throws SQLException
	{
		if (userIdId == null || userGroupId == null)
		{
			return false;
		}
		UserRole pattern = new UserRole();
		pattern.setUserIdId(userIdId);
		pattern.setUserGroupId(userGroupId);
		return new UserRoleRepository(requestContext, dbContext).count(pattern, connection) > 0;
	}

	private UserGroup first(UserGroup pattern, Connection connection) throws SQLException
	{
		List<UserGroup> found = find(pattern, connection);
		// Returns null for no match.
		return found.isEmpty() ? null : found.get(0);
	}
}
