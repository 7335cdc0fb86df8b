/*
 * Binds the generic data access of BaseDao to IdCard entities; newEntity returns a fresh IdCard on
 * each call.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdCard;

/**
 * DAO for IdCard.
 */
public class IdCardMapper extends BaseDao<IdCard>
{
	public IdCardMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected IdCard newEntity()
	{
		return new IdCard();
	}
}
