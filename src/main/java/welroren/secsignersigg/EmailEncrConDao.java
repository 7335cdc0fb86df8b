/*
 * Binds BaseDao to the encryption condition entity, passing both contexts through unchanged.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Data access for the mail encryption conditions.
 */
public class EmailEncrConDao extends BaseDao<EmailEncrCon>
{
	public EmailEncrConDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Returns a new, empty condition on every call.
	 */
	@Override
	protected EmailEncrCon newEntity()
	{
		return new EmailEncrCon();
	}
}
