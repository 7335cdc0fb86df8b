/*
 * Specializes BaseDao for UserSetting, handing both contexts to it unchanged; newEntity gives it a
 * fresh UserSetting each call.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.UserSetting;

/**
 * Data access for the settings of users.
 */
public class UserSettingRepository extends BaseDao<UserSetting>
{
	public UserSettingRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserSetting newEntity()
	{
		return new UserSetting();
	}
}
