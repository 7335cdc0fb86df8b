package welroren.secsignersigg;

import welroren.workflow.bo.WflDocSigAnnot;

/**
 * <p>Data access for the signature positions on template documents.
 */
public class WflDocSigAnnotDao extends BaseDao<WflDocSigAnnot>
{
	public WflDocSigAnnotDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflDocSigAnnot newEntity()
	{
		return new WflDocSigAnnot();
	}
}
