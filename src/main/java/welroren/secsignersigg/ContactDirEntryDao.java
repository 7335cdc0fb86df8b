/*
 * BaseDao for ContactDirEntry rows, where newEntity gives the base class a fresh, empty
 * ContactDirEntry.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirEntry;

public class ContactDirEntryDao extends BaseDao<ContactDirEntry> {
	public ContactDirEntryDao(RequestContext requestContext, DbContext dbContext) {
		super(requestContext, dbContext);
	}

	@Override
	protected ContactDirEntry newEntity() {
		return new ContactDirEntry();
	}

}
