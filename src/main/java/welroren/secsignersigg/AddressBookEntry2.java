package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>A contact as a user finds it in the addressbooks: with what the user may do in its
 * directory and the directory's name.
 */
public class AddressBookEntry2 extends ContactEntryRefTO
{
	private static final long serialVersionUID = 1L;

	/**
	 * Rights from AddressbookPermissions; OWNER only ever comes together with all other rights.
	 */
	private Set<AddressbookPermissions.Permission> permissions;
	/**
	 * Name of the directory the contact was found in.
	 */
	private String addressBookName;

	public Set<AddressbookPermissions.Permission> getPermissions()
	{
		return permissions;
	}

	public void setPermissions(Set<AddressbookPermissions.Permission> permissions)
	{
		this.permissions = permissions;
	}

	public String getAddressBookName()
	{
		return addressBookName;
	}

	public void setAddressBookName(String addressBookName)
	{
		this.addressBookName = addressBookName;
	}
}
