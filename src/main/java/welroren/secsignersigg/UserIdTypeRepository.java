/*
 * Binds the generic BaseDao query methods to UserIdType rows, passing on the request and database
 * contexts and supplying blank entities.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserIdType;

/**
 * DAO for UserIdType.
 */
public class UserIdTypeRepository extends BaseDao<UserIdType>
{
	public UserIdTypeRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserIdType newEntity()
	{
		return new UserIdType();
	}
}
