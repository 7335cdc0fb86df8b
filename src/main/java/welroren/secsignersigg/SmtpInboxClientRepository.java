package welroren.secsignersigg;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Data access for the clients of SMTP inboxes.
 */
public class SmtpInboxClientRepository extends BaseDao<SmtpInboxClient>
{
	public SmtpInboxClientRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Supplies a blank SmtpInboxClient whenever the base DAO needs a new instance.
	 */
	@Override
	protected SmtpInboxClient newEntity()
	{
		return new SmtpInboxClient();
	}
}
