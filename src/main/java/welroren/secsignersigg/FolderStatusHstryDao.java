/*
 * Binds BaseDao to FolderStatusHstry by supplying a new empty entity; it adds no methods, so all
 * access is inherited.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderStatusHstry;

/**
 * Data access for the history of folders.
 */
public class FolderStatusHstryDao extends BaseDao<FolderStatusHstry>
{
	public FolderStatusHstryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FolderStatusHstry newEntity()
	{
		return new FolderStatusHstry();
	}
}
