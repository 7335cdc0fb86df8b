package welroren.secsignersigg;

import welroren.secpki.bo.TrustedCACerts;

/**
 * Data access for the certificates of trusted CAs.
 */
public class TrustedCACertsDao extends BaseDao<TrustedCACerts>
{
	public TrustedCACertsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected TrustedCACerts newEntity()
	{
		return new TrustedCACerts();
	}
}
