package welroren.secsignersigg;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * <p>Data access for the changes of portfolio step signers.
 */
public class WflPfSgnrChangeQuery extends BaseDao<WflPfSgnrChange>
{
	/**
	 * Only the constructor and the entity factory are defined. Everything else comes from BaseDao.
	 */
	public WflPfSgnrChangeQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflPfSgnrChange newEntity()
	{
		return new WflPfSgnrChange();
	}
}
