package welroren.secsignersigg;

import welroren.mobile.portal.bo.DocStatus;

/**
 * Data access for the last changes of documents.
 */
public class DocStatusDao extends BaseDao<DocStatus>
{
	public DocStatusDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected DocStatus newEntity()
	{
		return new DocStatus();
	}
}
