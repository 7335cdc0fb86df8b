/*
 * Binds BaseDao to EmailSignConHist: the constructor passes both contexts up, and newEntity
 * returns a fresh, empty EmailSignConHist each time BaseDao calls it.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignConHist;

/**
 * Data access for former mail signing conditions.
 */
public class EmailSignConHistDao extends BaseDao<EmailSignConHist>
{
	public EmailSignConHistDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected EmailSignConHist newEntity()
	{
		return new EmailSignConHist();
	}
}
