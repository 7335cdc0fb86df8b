/*
 * Data access for remote signature providers; beyond returning an empty RemoteSigProv from
 * newEntity, it adds nothing to what BaseDao offers.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Data access for remote signature providers (RemoteSigProv).
 */
public class RemoteSigProvDao extends BaseDao<RemoteSigProv>
{
	/**
	 * The request and database contexts are passed on unchanged to BaseDao.
	 */
	public RemoteSigProvDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected RemoteSigProv newEntity()
	{
		return new RemoteSigProv();
	}
}
