/*
 * Ties the generic BaseDao to SharedAccess entities; the base class does the data access, and this
 * class only names the entity type and makes blank instances of it.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Data access for the shared access links.
 */
public class SharedAccessDao extends BaseDao<SharedAccess>
{
	public SharedAccessDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SharedAccess newEntity()
	{
		return new SharedAccess();
	}
}
