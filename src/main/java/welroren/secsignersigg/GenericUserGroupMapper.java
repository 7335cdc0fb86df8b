package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;

/**
 * DAO for the generic user groups, which reference a user group (type 1) or an external user group
 * (type 2).
 */
public class GenericUserGroupMapper extends BaseDao<GenericUserGroup>
{
	public GenericUserGroupMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected GenericUserGroup newEntity()
	{
		return new GenericUserGroup();
	}

	/**
	 * The name of the user group the generic group of type 1 references.
	 *
	 * @throws ConfigException if there is no such generic group, it is not of type 1 or its user
	 *         group is gone
	 */
	public String findNameById(Long genericUserGroupId, Connection connection) throws SQLException, ConfigException
	{
		// A null ID skips the lookup and fails below in the same way as a missing group.
		GenericUserGroup generic = genericUserGroupId == null ? null : findById(genericUserGroupId, connection);
		// Type 2 groups are rejected here as well; findGroup resolves both types.
		if (generic == null || generic.getType() == null || generic.getType().longValue() != 1L)
		{
			throw new ConfigException(2, "There is no generic user group " + genericUserGroupId + " referencing a user group.");
		}
		// Built with this DAO's own contexts, so the lookup shares its request and database
		// context.
		UserGroup group = new UserGroupDao2(requestContext, dbContext).findById(generic.getUserGroupId(), connection);
		if (group == null)
		{
			throw new ConfigException(2, "The user group " + generic.getUserGroupId() + " of generic user group " + genericUserGroupId + " is gone.");
		}
		return group.getName();
	}

	/**
	 * The group the generic user group references: the user group (type 1) or the external user
	 * group (type 2).
	 *
	 * @throws ConfigException if there is no such generic group or its group is gone
	 */
	public BaseConfig findGroup(Long genericUserGroupId, Connection connection) throws SQLException, ConfigException
	{
		GenericUserGroup generic = genericUserGroupId == null ? null : findById(genericUserGroupId, connection);
		BaseConfig group = null;
		if (generic != null && generic.getType() != null)
		{
			// Every type other than 1, not only 2, is looked up as an external user group. For
			// example, type 3 goes to ExtUserGroupDao.
			group = generic.getType().longValue() == 1L ? new UserGroupDao2(requestContext, dbContext).findById(generic.getUserGroupId(), connection)
				: new ExtUserGroupDao(requestContext, dbContext).findById(generic.getUserGroupId(), connection);
		}
		if (group == null)
		{
			throw new ConfigException(2, "There is no group of the generic user group " + genericUserGroupId + ".");
		}
		return group;
	}

	/**
	 * The generic group of the org that references the group with the type; it is created if
	 * missing.
	 */
	public GenericUserGroup mapToGroup(Long type, Long groupId, Long orgId, Connection connection) throws ConfigException
	{
		GenericUserGroup pattern = newEntity();
		pattern.setType(type);
		// A null groupId throws NullPointerException here, before any query, and not
		// ConfigException.
		pattern.setUserGroupId(Objects.requireNonNull(groupId, "The group id is null"));
		pattern.setOrgId(orgId);
		try
		{
			List<GenericUserGroup> found = find(pattern, connection);
			if (!found.isEmpty())
			{
				// If several groups match, the first one found is returned.
				return found.get(0);
			}
			insert(pattern, connection);
			return pattern;
		}
		catch (SQLException | QueryException e)
		{
			// SQL and query failures are rethrown as ConfigException, keeping both the cause and
			// its message.
			throw new ConfigException("Cannot map group " + groupId + " of type " + type + " in org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
