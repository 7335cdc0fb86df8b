package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirGroup;

/**
 * Data access for groups of contact directory entries (ContactDirGroup).
 */
public class ContactDirGroupDao extends BaseDao<ContactDirGroup>
{
	/**
	 * The contexts go to BaseDao unchanged. newEntity supplies the ContactDirGroup instances it
	 * works with.
	 */
	public ContactDirGroupDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirGroup newEntity()
	{
		return new ContactDirGroup();
	}
}
