/*
 * Binds BaseDao to IpBlockLog; newEntity returns a fresh IpBlockLog on each call for the inherited
 * data access.
 */
package welroren.secsignersigg;

import welroren.user.bo.IpBlockLog;

/**
 * DAO for IpBlockLog.
 */
public class IpBlockLogMapper extends BaseDao<IpBlockLog>
{
	public IpBlockLogMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected IpBlockLog newEntity()
	{
		return new IpBlockLog();
	}
}
