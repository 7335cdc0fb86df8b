/*
 * Carries one contact directory group as a plain bean: every field may be null, and each getter
 * returns exactly what its setter stored, with no checks, copies or defaults.
 */
package welroren.secsignersigg;

import java.util.List;

/**
 * <p>A group of contacts of a contact directory, with the ids of its entries and the name of its
 * directory.
 */
public class ContactDirGroup2 extends TransferObject
{
	/**
	 * Kept at 1 because Java serialization compares it when reading, so a mismatched value makes
	 * deserialization fail.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long contactDirGroupId;
	private Long contactDirectoryId;
	private String name;
	/**
	 * A Boolean rather than a boolean, so an unset flag stays null; code that unboxes it must
	 * handle null first.
	 */
	private Boolean allMustSign;
	private List<Long> contactDirEntryIds;
	private String addressBookName;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getContactDirGroupId()
	{
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId)
	{
		this.contactDirGroupId = contactDirGroupId;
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

	public Boolean getAllMustSign()
	{
		return allMustSign;
	}

	public void setAllMustSign(Boolean allMustSign)
	{
		this.allMustSign = allMustSign;
	}

	public List<Long> getContactDirEntryIds()
	{
		return contactDirEntryIds;
	}

	public void setContactDirEntryIds(List<Long> contactDirEntryIds)
	{
		// Stores the caller's list itself, not a copy, so later changes to that list show through
		// this object.
		this.contactDirEntryIds = contactDirEntryIds;
	}

	/**
	 * The name of the group's contact directory.
	 */
	public String getAddressBookName()
	{
		return addressBookName;
	}

	public void setAddressBookName(String addressBookName)
	{
		this.addressBookName = addressBookName;
	}
}
