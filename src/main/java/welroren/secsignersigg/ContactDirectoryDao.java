/*
 * Binds BaseDao to ContactDirectory; the constructor passes both contexts to BaseDao and newEntity
 * supplies a blank ContactDirectory.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirectory;

/**
 * Data access for contact directories (ContactDirectory).
 */
public class ContactDirectoryDao extends BaseDao<ContactDirectory>
{
	public ContactDirectoryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirectory newEntity()
	{
		return new ContactDirectory();
	}
}
