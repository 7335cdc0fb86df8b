/*
 * Binds the generic BaseDao to LicenceOldIds; newEntity hands the base class a fresh, empty
 * LicenceOldIds on each call.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.LicenceOldIds;

/**
 * DAO for LicenceOldIds.
 */
public class LicenceOldIdsMapper extends BaseDao<LicenceOldIds>
{
	public LicenceOldIdsMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected LicenceOldIds newEntity()
	{
		return new LicenceOldIds();
	}
}
