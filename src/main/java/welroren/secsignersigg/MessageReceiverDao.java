/*
 * Binds the generic BaseDao to MessageReceiver records; newEntity supplies an empty
 * MessageReceiver for the base class on each call.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageReceiver;

/**
 * Data access for the receivers of messages.
 */
public class MessageReceiverDao extends BaseDao<MessageReceiver>
{
	public MessageReceiverDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected MessageReceiver newEntity()
	{
		return new MessageReceiver();
	}
}
