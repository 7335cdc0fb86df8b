/*
 * Binds the generic data access to stored OCSP response entities, supplying new empty instances
 * through newEntity.
 */
package welroren.secsignersigg;

import welroren.bo.OcspResp;

/**
 * Data access for stored OCSP responses.
 */
public class OcspRespRepo extends BaseDao<OcspResp>
{
	public OcspRespRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OcspResp newEntity()
	{
		return new OcspResp();
	}
}
