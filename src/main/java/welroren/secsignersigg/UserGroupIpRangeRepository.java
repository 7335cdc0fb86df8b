package welroren.secsignersigg;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * <p>Data access for the IP ranges of user groups.
 */
public class UserGroupIpRangeRepository extends BaseDao<UserGroupIpRange>
{
	public UserGroupIpRangeRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserGroupIpRange newEntity()
	{
		// Supplies only the entity type. All queries come from BaseDao.
		return new UserGroupIpRange();
	}
}
