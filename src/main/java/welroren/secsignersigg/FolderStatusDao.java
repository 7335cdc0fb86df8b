package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderStatus;

/**
 * Data access for the last changes of folders.
 */
public class FolderStatusDao extends BaseDao<FolderStatus>
{
	public FolderStatusDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FolderStatus newEntity()
	{
		// Returns a new, empty FolderStatus on every call, never a shared one.
		return new FolderStatus();
	}
}
