package welroren.secsignersigg;

import welroren.mobile.portal.bo.SecSnIdGroupMbr;

/**
 * Data access for the members of SecSign ID groups.
 */
public class SecSnIdGroupMbrDao extends BaseDao<SecSnIdGroupMbr>
{
	public SecSnIdGroupMbrDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Each call returns a new instance, so callers never share one entity object.
	 */
	@Override
	protected SecSnIdGroupMbr newEntity()
	{
		return new SecSnIdGroupMbr();
	}
}
