/*
 * Gives SecSignIdGroup records the inherited BaseDao data access, with newEntity returning a new,
 * blank SecSignIdGroup on each call.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.SecSignIdGroup;

/**
 * Data access for the SecSign ID groups.
 */
public class SecSignIdGroupDao extends BaseDao<SecSignIdGroup>
{
	public SecSignIdGroupDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecSignIdGroup newEntity()
	{
		return new SecSignIdGroup();
	}
}
