package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>A contact directory (addressbook) as a user sees it: its id, name and what the user may do in
 * it.
 */
public class ContactDirectoryTO extends TransferObject
{
	/**
	 * Kept fixed so serialized instances stay readable; change it only when the serialized form
	 * must change.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long contactDirectoryId;
	private String name;
	/**
	 * Stored and returned as given, not copied, so changes the caller makes to the set show
	 * through here. It is null until set.
	 */
	private Set<AddressbookPermissions.Permission> permissions;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getContactDirectoryId()
	{
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId)
	{
		this.contactDirectoryId = contactDirectoryId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Set<AddressbookPermissions.Permission> getPermissions()
	{
		return permissions;
	}

	public void setPermissions(Set<AddressbookPermissions.Permission> permissions)
	{
		this.permissions = permissions;
	}
}
