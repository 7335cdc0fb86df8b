package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;

/**
 * DAO for the user groups of external directories.
 */
public class ExtUserGroupDao extends BaseDao<ExtUserGroup>
{
	public ExtUserGroupDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExtUserGroup newEntity()
	{
		return new ExtUserGroup();
	}

	/**
	 * The external user group of the org with the name, or null (also for a null name).
	 */
	public ExtUserGroup findByName(String name, Long orgId, Connection connection) throws SQLException
	{
		// A null name returns at once, and no query runs.
		if (name == null)
		{
			return null;
		}
		ExtUserGroup pattern = newEntity();
		pattern.setName(name);
		pattern.setOrgId(orgId);
		List<ExtUserGroup> found = find(pattern, connection);
		// With several matches, the first one the query returns is taken. No order is set.
		return found.isEmpty() ? null : found.get(0);
	}
}
