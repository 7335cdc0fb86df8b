package welroren.secsignersigg;

import welroren.secpki.bo.OrgCACheckConf;

/**
 * Data access for how organisations check certificates of trusted CAs.
 */
public class OrgCACheckConfDao extends BaseDao<OrgCACheckConf>
{
	public OrgCACheckConfDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgCACheckConf newEntity()
	{
		// Each call returns a new, empty instance for the base DAO to work with.
		return new OrgCACheckConf();
	}
}
