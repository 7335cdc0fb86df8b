package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Data access for memberships of contact entries in groups (ContactDirGrpEnt).
 */
public class ContactDirGrpEntDao extends BaseDao<ContactDirGrpEnt>
{
	/**
	 * The contexts go to BaseDao unchanged. newEntity supplies the ContactDirGrpEnt instances it
	 * works with.
	 */
	public ContactDirGrpEntDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirGrpEnt newEntity()
	{
		return new ContactDirGrpEnt();
	}
}
