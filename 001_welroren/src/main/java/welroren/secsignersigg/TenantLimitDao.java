package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgRestriction;

/**
 * Data access for the limits of tenants.
 */
public class TenantLimitDao extends BaseDao<OrgRestriction>
{
	public TenantLimitDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgRestriction newEntity()
	{
		return new OrgRestriction();
	}

	/**
	 * Writes the limits of the restriction's organisation, inserting them if it has none yet.
	 */
	public void save(OrgRestriction restriction, Connection connection) throws SQLException, ConfigException, QueryException
	{
		OrgRestriction where = new OrgRestriction();
		where.setOrgId(restriction.getOrgId());
		if (count(where, connection) == 0)
		{
			insert(restriction, connection);
		}
		else
		{
			update(restriction, where, connection);
		}
	}
}
