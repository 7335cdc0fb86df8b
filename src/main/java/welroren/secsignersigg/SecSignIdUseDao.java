/*
 * Binds the inherited BaseDao data access to SecSignIDUse records, with newEntity returning a new,
 * blank SecSignIDUse each call.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignIDUse;

/**
 * DAO for SecSignIDUse.
 */
public class SecSignIdUseDao extends BaseDao<SecSignIDUse>
{
	public SecSignIdUseDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecSignIDUse newEntity()
	{
		return new SecSignIDUse();
	}
}
