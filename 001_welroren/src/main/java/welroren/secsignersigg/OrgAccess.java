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
	 * The organisation followed by its tenants, read on a connection of its own.
	 */
	public static List<Long> collectOrgIds(Long orgId) throws SQLException
	{
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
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
