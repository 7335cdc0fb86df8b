package welroren.secsignersigg;

import welroren.mobile.portal.bo.DraftDocument;

/**
 * Data access for the documents of draft messages.
 */
public class DraftDocumentDao extends BaseDao<DraftDocument>
{
	public DraftDocumentDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected DraftDocument newEntity()
	{
		return new DraftDocument();
	}
}
