package welroren.secsignersigg;

import welroren.secpki.bo.SecSigOcspResp;

/**
 * Data access for the links of archived signatures to OCSP responses.
 */
public class SecSigOcspRespRepo extends BaseDao<SecSigOcspResp>
{
	public SecSigOcspRespRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecSigOcspResp newEntity()
	{
		// Gives an empty entity to the base DAO for its queries.
		return new SecSigOcspResp();
	}
}
