/*
 * Binds BaseDao to IpBlockConfig; newEntity returns a fresh IpBlockConfig on each call for the
 * inherited data access.
 */
package welroren.secsignersigg;

import welroren.user.bo.IpBlockConfig;

/**
 * DAO for IpBlockConfig.
 */
public class IpBlockConfigMapper extends BaseDao<IpBlockConfig>
{
	public IpBlockConfigMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected IpBlockConfig newEntity()
	{
		return new IpBlockConfig();
	}
}
