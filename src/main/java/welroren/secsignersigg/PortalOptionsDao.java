package welroren.secsignersigg;

import welroren.mobile.portal.bo.PortalOptions;

/**
 * Data access for the portal options of SecSign IDs.
 */
public class PortalOptionsDao extends BaseDao<PortalOptions>
{
	public PortalOptionsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PortalOptions newEntity()
	{
		return new PortalOptions();
	}
}
