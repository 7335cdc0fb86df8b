package welroren.secsignersigg;

import welroren.user.bo.SignUpConf;

/**
 * DAO for the sign-up configurations.
 */
public class SignUpConfDao extends BaseDao<SignUpConf>
{
	public SignUpConfDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Overrides the base DAO's hook and returns a new instance on every call, so no entity object
	 * is shared between uses.
	 */
	@Override
	protected SignUpConf newEntity()
	{
		return new SignUpConf();
	}

	/**
	 * A new, unsaved configuration for the org: no public sign-up path (0) and the default form
	 * fields.
	 */
	public static SignUpConf createDefault(Long orgId)
	{
		SignUpConf conf = new SignUpConf();
		conf.setOrgId(orgId);
		conf.setPubSignUpPath(0L);
		conf.setSignUpItems(SignUpItemDao.defaultItems());
		return conf;
	}
}
