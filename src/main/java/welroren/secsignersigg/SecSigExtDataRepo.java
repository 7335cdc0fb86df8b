package welroren.secsignersigg;

import welroren.secpki.bo.SecSigExtData;

/**
 * Data access for the links of archived signatures to their external data.
 */
public class SecSigExtDataRepo extends BaseDao<SecSigExtData>
{
	public SecSigExtDataRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecSigExtData newEntity()
	{
		// Gives an empty entity to the base DAO for its queries.
		return new SecSigExtData();
	}
}
