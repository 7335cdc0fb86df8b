package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.Org;

/**
 * Which organisations an organisation reaches.
 */
public final class OrgAccess
{
	private OrgAccess()
	{
	}

	/**
	 * The keys under which the caches hold data of the organisation: its id and the ids of its
	 * tenants, whose inherited data comes from it.
	 */
	public static List<Object> getCacheKeys(Long orgId)
	{
		try
		{
			// The org id comes first and its tenants follow, copied into an Object list for use as
			// cache keys.
			return new ArrayList<>(collectOrgIds(orgId));
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown unchecked, so callers asking for cache keys need not
			// handle them.
			throw new ServiceStateException("Cannot read the tenants of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Whether the user group's name is one the server reserves for its roles (SysAdmin and the
	 * groups of the permission roles).
	 */
	public static boolean isReservedGroup(String groupName)
	{
		if (PermissionRole.SYSADMIN_GROUP.equals(groupName))
		{
			return true;
		}
		for (PermissionRole role : PermissionRole.getRoles())
		{
			if (role.getName().equals(groupName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses (403) a user who may not reach the organisation: it must be the user's own
	 * organisation or one of its tenants.
	 */
	public static void check(Long orgId, welroren.mobile.bo.SecSignID user, Connection connection) throws PortalException, SQLException
	{
		// A missing user, user org or target org skips both checks and ends in the refusal.
		if (user != null && user.getOrgId() != null && orgId != null)
		{
			if (orgId.equals(user.getOrgId()))
			{
				return;
			}
			// Only the tenants returned for the user's org count, read on the caller's connection.
			for (Org tenant : DaoFactory.getDao(OrgHierarchy.class).findTenantsByOrgId(user.getOrgId(), connection))
			{
				if (orgId.equals(tenant.getId()))
				{
					return;
				}
			}
		}
		throw new PortalException("The account is not allowed to access the organisation " + orgId + ".", 403);
	}

	/**
	 * Whether no SecSign ID of the organisation (with cascade: of it or an organisation above it)
	 * has the name, ignoring case.
	 *
	 * @throws PortalException if the SecSign IDs cannot be read
	 */
	public static boolean isUsernameAvailable(String username, Long orgId, boolean cascade, Connection connection) throws PortalException
	{
		SecSignIdDao2 dao = DaoFactory.getDao(SecSignIdDao2.class);
		try
		{
			return (cascade ? dao.findByNameCascading(username, orgId, false, connection) : dao.findByName(username, orgId, false, connection)) == null;
		}
		catch (SQLException | ConfigException e)
		{
			throw new PortalException("Cannot look up the SecSign ID '" + username + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The organisation followed by its tenants, read on a connection of its own.
	 */
	public static List<Long> collectOrgIds(Long orgId) throws SQLException
	{
		List<Long> orgIds = new ArrayList<>();
		// The org itself is always in the list, even when it has no tenants.
		orgIds.add(orgId);
		// The connection is opened here and closed when the block ends, also on failure. The
		// caller's connection is not used.
		try (Connection connection = RequestContext.current().openConnection())
		{
			for (Org tenant : DaoFactory.getDao(OrgHierarchy.class).findTenantsByOrgId(orgId, connection))
			{
				orgIds.add(tenant.getId());
			}
		}
		return orgIds;
	}
}
