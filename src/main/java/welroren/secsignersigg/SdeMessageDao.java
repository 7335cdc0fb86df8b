package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeMessage;

/**
 * Data access for the messages of the portal.
 */
public class SdeMessageDao extends BaseDao<SdeMessage>
{
	public SdeMessageDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * The base DAO's factory for this type; each call returns a new SdeMessage.
	 */
	@Override
	protected SdeMessage newEntity()
	{
		return new SdeMessage();
	}
}
