package welroren.secsignersigg;

import welroren.bo.SigExtData;

/**
 * Data access for the external data of signatures.
 */
public class SigExtDataRepo extends BaseDao<SigExtData>
{
	public SigExtDataRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SigExtData newEntity()
	{
		// A new, empty entity on every call, so no two callers share one.
		return new SigExtData();
	}
}
