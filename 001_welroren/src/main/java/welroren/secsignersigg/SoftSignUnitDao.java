package welroren.secsignersigg;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for software signing units (SoftSignUnit).
 */
public class SoftSignUnitDao extends BaseDao<SoftSignUnit>
{
	public SoftSignUnitDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SoftSignUnit newEntity()
	{
		return new SoftSignUnit();
	}
}
