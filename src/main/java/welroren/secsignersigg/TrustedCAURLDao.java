package welroren.secsignersigg;

import welroren.secpki.bo.TrustedCAURL;

/**
 * Data access for the URLs of trusted CAs.
 */
public class TrustedCAURLDao extends BaseDao<TrustedCAURL>
{
	/**
	 * Only the generic BaseDao lookups are used; loadTrustedCA finds URLs with a pattern that
	 * holds the CA ID.
	 */
	public TrustedCAURLDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected TrustedCAURL newEntity()
	{
		return new TrustedCAURL();
	}
}
