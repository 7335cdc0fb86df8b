/*
 * Binds the generic BaseDao to MessageFlags records; newEntity supplies an empty MessageFlags for
 * the base class on each call.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageFlags;

/**
 * Data access for the flags of messages.
 */
public class MessageFlagsDao extends BaseDao<MessageFlags>
{
	public MessageFlagsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected MessageFlags newEntity()
	{
		return new MessageFlags();
	}
}
