package welroren.secsignersigg;

import welroren.mobile.portal.bo.PortalLogin;

/**
 * Data access for the logins to the portal.
 */
public class PortalLoginDao extends BaseDao<PortalLogin>
{
	public PortalLoginDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PortalLogin newEntity()
	{
		return new PortalLogin();
	}

	/**
	 * The id of the latest login matching the pattern (e.g. of a SecSign ID), 0 if there is none.
	 */
	public long loadLoginInfo(PortalLogin pattern, java.sql.Connection connection) throws java.sql.SQLException
	{
		// Overwrites any order and limit already on the caller's pattern, which is changed in
		// place. The id breaks ties between logins with the same creation time.
		pattern.setOrderBy("dateCreated DESC, PortalLoginId DESC");
		pattern.setLimit(1);
		java.util.List<PortalLogin> found = find(pattern, connection);
		// 0 stands for no matching login.
		return found.isEmpty() ? 0L : found.get(0).getId();
	}
}
