package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.PortalApiApp;

/**
 * Data access for the applications of the portal API.
 */
public class PortalApiAppDao extends BaseDao<PortalApiApp>
{
	public PortalApiAppDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PortalApiApp newEntity()
	{
		return new PortalApiApp();
	}

	/**
	 * The application with the id, or null.
	 */
	public PortalApiApp findByApplicationId(String applicationId, Connection connection) throws SQLException
	{
		PortalApiApp pattern = new PortalApiApp();
		pattern.setApplicationId(applicationId);
		List<PortalApiApp> found = find(pattern, connection);
		// Only the application id is set on the pattern. The first match is returned, and no match
		// gives null rather than an exception.
		return found.isEmpty() ? null : found.get(0);
	}
}
