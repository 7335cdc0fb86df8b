/*
 * Binds the generic data access of BaseDao to HttpReferrer entities, handing out a fresh instance
 * from newEntity.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.HttpReferrer;

/**
 * Data access for the referrers of browsers.
 */
public class HttpReferrerDao extends BaseDao<HttpReferrer>
{
	public HttpReferrerDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected HttpReferrer newEntity()
	{
		// A new, empty entity on each call.
		return new HttpReferrer();
	}
}
