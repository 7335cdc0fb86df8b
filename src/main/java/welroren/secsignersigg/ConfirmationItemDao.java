package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.ConfirmationItem;

/**
 * <p>Data access for the items that wait for an administrator's confirmation.
 */
public class ConfirmationItemDao extends BaseDao<ConfirmationItem>
{
	public ConfirmationItemDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ConfirmationItem newEntity()
	{
		return new ConfirmationItem();
	}

	/**
	 * Whether items of the org wait for confirmation.
	 */
	public boolean hasConfirmationItems(Long orgId, Connection connection) throws SQLException
	{
		ConfirmationItem pattern = newEntity();
		pattern.setOrgId(orgId);
		// A null org returns false without running the query.
		return orgId != null && count(pattern, connection) > 0;
	}
}
