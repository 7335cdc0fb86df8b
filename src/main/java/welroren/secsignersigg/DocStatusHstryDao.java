/*
 * Ties the shared base data access to document history rows; newEntity gives it the empty row
 * object it fills.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.DocStatusHstry;

/**
 * Data access for the history of documents.
 */
public class DocStatusHstryDao extends BaseDao<DocStatusHstry>
{
	public DocStatusHstryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected DocStatusHstry newEntity()
	{
		return new DocStatusHstry();
	}
}
