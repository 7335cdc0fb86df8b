/*
 * Data access for address book entries, built on the shared base DAO, which creates empty
 * AddressBookEntry objects for its lookups.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.AddressBookEntry;

/**
 * Data access for the address book entries.
 */
public class AddressBookEntryDao extends BaseDao<AddressBookEntry>
{
	public AddressBookEntryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected AddressBookEntry newEntity()
	{
		return new AddressBookEntry();
	}
}
