package welroren.secsignersigg;

import welroren.workflow.bo.WrflPfStepChange;

/**
 * <p>Data access for the changes of portfolio steps.
 */
public class WrflPfStepChangeFactory extends BaseDao<WrflPfStepChange>
{
	/**
	 * This class holds no state of its own; both contexts go to BaseDao.
	 */
	public WrflPfStepChangeFactory(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WrflPfStepChange newEntity()
	{
		return new WrflPfStepChange();
	}
}
