package welroren.secsignersigg;

import welroren.workflow.bo.MailInbox;

/**
 * <p>Data access for the mail inboxes of the orgs.
 */
public class MailInboxDao extends BaseDao<MailInbox>
{
	public MailInboxDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * A new, empty inbox for the base class on every call.
	 */
	@Override
	protected MailInbox newEntity()
	{
		return new MailInbox();
	}
}
