/*
 * Only gives the base data access a fresh signature position template entity; no queries of its
 * own.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflSigPos;

/**
 * <p>Data access for signature position templates.
 */
public class WflSigPosDao extends BaseDao<WflSigPos>
{
	public WflSigPosDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflSigPos newEntity()
	{
		return new WflSigPos();
	}
}
