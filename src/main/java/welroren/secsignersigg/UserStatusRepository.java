/*
 * Specializes BaseDao for UserStatus, passing both contexts straight to it; newEntity returns a
 * new UserStatus on every call.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserStatus;

/**
 * DAO for UserStatus.
 */
public class UserStatusRepository extends BaseDao<UserStatus>
{
	public UserStatusRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserStatus newEntity()
	{
		return new UserStatus();
	}
}
