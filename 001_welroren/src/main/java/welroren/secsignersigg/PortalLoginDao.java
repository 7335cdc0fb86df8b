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
}
