/*
 * Binds BaseDao to ContactDirConfig; newEntity supplies a blank instance and the constructor
 * passes both contexts to BaseDao.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ContactDirConfig;

/**
 * DAO for ContactDirConfig.
 */
public class ContactDirConfigDao extends BaseDao<ContactDirConfig>
{
	public ContactDirConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirConfig newEntity()
	{
		return new ContactDirConfig();
	}
}
