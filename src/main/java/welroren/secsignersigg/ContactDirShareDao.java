package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirShare;

/**
 * Data access for shares of contact directories (ContactDirShare).
 */
public class ContactDirShareDao extends BaseDao<ContactDirShare>
{
	/**
	 * The contexts go to BaseDao unchanged. newEntity supplies the ContactDirShare instances it
	 * works with.
	 */
	public ContactDirShareDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirShare newEntity()
	{
		return new ContactDirShare();
	}
}
