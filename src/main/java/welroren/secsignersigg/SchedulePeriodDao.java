package welroren.secsignersigg;

import welroren.bo.SchedulePeriod;

/**
 * <p>Data access for the periods of the schedules (the times their jobs run).
 */
public class SchedulePeriodDao extends BaseDao<SchedulePeriod>
{
	public SchedulePeriodDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SchedulePeriod newEntity()
	{
		// A new SchedulePeriod on each call, the entity this DAO works on.
		return new SchedulePeriod();
	}
}
