/*
 * Binds BaseDao to Contact; newEntity gives it a blank Contact, the only Contact-specific code
 * here.
 */
package welroren.secsignersigg;

import welroren.bo.Contact;

/**
 * Data access for contacts.
 */
public class ContactDao extends BaseDao<Contact>
{
	public ContactDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Contact newEntity()
	{
		return new Contact();
	}
}
