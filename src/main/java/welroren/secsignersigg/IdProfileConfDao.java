package welroren.secsignersigg;

import welroren.user.bo.IdProfileConf;

/**
 * DAO for the id profile settings of the organisations.
 */
public class IdProfileConfDao extends BaseDao<IdProfileConf>
{
	public IdProfileConfDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected IdProfileConf newEntity()
	{
		return new IdProfileConf();
	}

	/**
	 * New, unsaved settings for the org.
	 */
	public static IdProfileConf createDefault(Long orgId)
	{
		// Only the org id is set. The settings are not saved here; the caller must store them.
		IdProfileConf conf = new IdProfileConf();
		conf.setOrgId(orgId);
		return conf;
	}
}
