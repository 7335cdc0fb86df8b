/*
 * Binds BaseDao to EmailSignCon: the constructor passes both contexts up, and newEntity gives
 * BaseDao a fresh, empty EmailSignCon on each call.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignCon;

/**
 * Data access for the mail signing conditions.
 */
public class EmailSignConDao extends BaseDao<EmailSignCon>
{
	public EmailSignConDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * A new instance on each call, so entities that BaseDao handles never share one object.
	 */
	@Override
	protected EmailSignCon newEntity()
	{
		return new EmailSignCon();
	}
}
