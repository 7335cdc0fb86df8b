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
	 * The limits of the organisation; without a row, limits with none set.
	 */
	public OrgRestriction findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		OrgRestriction pattern = new OrgRestriction();
		pattern.setOrgId(orgId);
		// Without a stored row a fresh restriction holding only the org id is returned, so callers
		// never get null.
		return firstOrDefault(find(pattern, connection), "tenant limits", orgId, () -> {
			OrgRestriction none = new OrgRestriction();
			none.setOrgId(orgId);
			return none;
		});
	}

	/**
	 * Writes the limits of the restriction's organisation, inserting them if it has none yet.
	 */
	public void save(OrgRestriction restriction, Connection connection) throws SQLException, ConfigException, QueryException
	{
		OrgRestriction where = new OrgRestriction();
		where.setOrgId(restriction.getOrgId());
		// The org id is the only key, so the update writes the given values to every row of that
		// org.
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
