/*
 * Ties the shared base data access to document flag rows; newEntity gives it a fresh, empty row
 * object.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.DocumentFlags;

/**
 * Data access for the flags of documents.
 */
public class DocumentFlagsDao extends BaseDao<DocumentFlags>
{
	public DocumentFlagsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected DocumentFlags newEntity()
	{
		return new DocumentFlags();
	}
}
