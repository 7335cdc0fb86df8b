/*
 * Binds BaseDao to the history entries of encryption conditions; the constructor passes both
 * contexts through unchanged.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Data access for former mail encryption conditions.
 */
public class EmailEncrConHistDao extends BaseDao<EmailEncrConHist>
{
	public EmailEncrConHistDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Returns a new, empty history entry on every call.
	 */
	@Override
	protected EmailEncrConHist newEntity()
	{
		return new EmailEncrConHist();
	}
}
