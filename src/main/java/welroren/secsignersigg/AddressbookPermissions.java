/*
 * Works out a user's rights in contact directories from three sources: owning the directory in the
 * same organization, the directory being that organization's own directory, and shares made with
 * the user. getAddressbooks lists every directory the user can see, while the other methods load a
 * single directory and only the shares that apply to it. All of them pass through the static
 * permissions method, which combines these sources into one rights set. Repository failures are
 * rethrown as PortalException with the id that failed. The removal methods delete shares and do no
 * rights checks of their own.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;

/**
 * <p>What a user may do in the contact directories (addressbooks) of an organization. The owner
 * may do everything in his directories; a share gives its user (or every user of its
 * organization) the right to see a directory, and with allowAdd / allowEdit to add / change and
 * delete its entries and groups; every user of an organization sees its organization directory
 * (directory type 1).
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class AddressbookPermissions
{
	/** The rights in a directory. */
	public enum Permission
	{
		/**
		 * Only EnumSet.allOf for an owner ever grants OWNER; no share adds it, so OWNER marks a
		 * directory the user owns.
		 */
		VIEW, ADD, EDIT, OWNER
	}

	/** The type of an organization's own directory. */
	private static final Long ORG_DIRECTORY = 1L;

	@Inject
	private ContactDirectoryRepository directoryRepository;

	@Inject
	private ContactDirShareRepository shareRepository;

	/**
	 * Used only to find the directory that holds an entry.
	 */
	@Inject
	private ContactDirEntryRepository entryRepository;

	/**
	 * The directories the user may see, with his rights: his own, the organization directory, and
	 * those shared with him or his organization.
	 */
	public List<ContactDirectoryTO> getAddressbooks(Long orgId, Long userId) throws PortalException
	{
		// Nulls are rejected here with a message, because permissions later calls userId.equals
		// and orgId.equals on them.
		Objects.requireNonNull(orgId, "Cannot getAddressbooks: orgId is null");
		Objects.requireNonNull(userId, "Cannot getAddressbooks: userIdId is null");
		try
		{
			ContactDirectory own = new ContactDirectory();
			own.setOrgId(orgId);
			own.setOwnerId(userId);
			ContactDirectory orgDirectory = new ContactDirectory();
			orgDirectory.setOrgId(orgId);
			orgDirectory.setDirectoryTypeId(ORG_DIRECTORY);
			// The organization-directory pattern is joined to the owner pattern as an alternative,
			// so that one findByExample call returns both the user's own directories and the
			// organization directory.
			own.addAlternative(orgDirectory);
			// The map is keyed by directory id and keeps first-found order, so a directory that is
			// both owned and shared appears only once.
			Map<Long, ContactDirectory> visible = new LinkedHashMap<>();
			for (ContactDirectory directory : directoryRepository.findByExample(own))
			{
				visible.put(directory.getId(), directory);
			}
			Map<Long, List<ContactDirShare>> shares = new LinkedHashMap<>();
			for (ContactDirShare share : shareRepository.findSharedWithUser(orgId, userId))
			{
				// Shares are grouped by directory, so a directory shared several times keeps all
				// its shares, and their flags are merged later.
				shares.computeIfAbsent(share.getContactDirectoryId(), k -> new ArrayList<>()).add(share);
			}
			// This must be a copy, because calling removeAll on shares.keySet() would also remove
			// those shares from the map and lose the rights of directories already found.
			Set<Long> shared = new HashSet<>(shares.keySet());
			shared.removeAll(visible.keySet());
			// The lookup by id runs only for shared directories not already found, and is skipped
			// when there are none.
			if (!shared.isEmpty())
			{
				for (ContactDirectory directory : directoryRepository.findByIds(shared))
				{
					visible.put(directory.getId(), directory);
				}
			}
			List<ContactDirectoryTO> result = new ArrayList<>();
			for (ContactDirectory directory : visible.values())
			{
				// A directory without a share gets an empty list, so only ownership or the
				// organization-directory type decides its rights.
				result.add(toTransferObject(directory, permissions(orgId, userId, directory, shares.getOrDefault(directory.getId(), List.of()))));
			}
			return result;
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read the contact directories of userIdId " + userId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @throws PortalException if the directory does not exist or the user may not see it
	 */
	public ContactDirectoryTO getContactDirectoryForUser(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		// Unlike the private lookup by id, this throws for an unknown directory instead of
		// returning no rights.
		ContactDirectory directory = findDirectory(contactDirectoryId);
		Set<Permission> permissions = permissions(orgId, userId, directory);
		// An empty set means the user neither owns it, nor sees it as the organization directory,
		// nor has any share of it.
		if (permissions.isEmpty())
		{
			throw new PortalException("User " + userId + " is not allowed to see contact directory " + contactDirectoryId);
		}
		return toTransferObject(directory, permissions);
	}

	/**
	 * The directory of the entry, as {@link #getContactDirectoryForUser}.
	 */
	public ContactDirectoryTO getContactDirectoryForEntry(Long orgId, Long userId, Long contactDirEntryId) throws PortalException
	{
		ContactDirEntry entry;
		try
		{
			entry = entryRepository.findById(contactDirEntryId);
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read contact directory entry " + contactDirEntryId + ": " + e.getMessage(), e);
		}
		// A missing entry fails here, before any rights check on its directory.
		if (entry == null)
		{
			throw new PortalException("Contact directory entry " + contactDirEntryId + " does not exist");
		}
		return getContactDirectoryForUser(orgId, userId, entry.getContactDirectoryId());
	}

	/**
	 * For an unknown directory the rights set is empty, so each can method returns false rather
	 * than throwing.
	 */
	public boolean canCreate(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		return permissions(orgId, userId, contactDirectoryId).contains(Permission.ADD);
	}

	public boolean canModify(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		return permissions(orgId, userId, contactDirectoryId).contains(Permission.EDIT);
	}

	/**
	 * Group rights are the same as entry rights: ADD for creating and EDIT for changing.
	 */
	public boolean canCreateGroups(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		return canCreate(orgId, userId, contactDirectoryId);
	}

	public boolean canEditGroups(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		return canModify(orgId, userId, contactDirectoryId);
	}

	public boolean canViewGroups(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		return permissions(orgId, userId, contactDirectoryId).contains(Permission.VIEW);
	}

	/**
	 * Deletes the shares of the user's directory.
	 */
	public void removePermissions(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		try
		{
			shareRepository.deleteSharesOfDirectory(userId, contactDirectoryId);
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot delete the shares of contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the shares with the user.
	 */
	public void removeUserPermissions(Long userId) throws PortalException
	{
		ContactDirShare pattern = new ContactDirShare();
		// The user id is required because it is the only field set on the delete pattern.
		pattern.setSharedWithUserIdId(Objects.requireNonNull(userId, "Cannot removeUserPermissions: userIdId is null"));
		try
		{
			shareRepository.delete(pattern);
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot delete the contact directory shares with userIdId " + userId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The user's rights in the directory; none for a directory that does not exist.
	 */
	private Set<Permission> permissions(Long orgId, Long userId, Long contactDirectoryId) throws PortalException
	{
		try
		{
			ContactDirectory directory = directoryRepository.findById(contactDirectoryId);
			// A missing directory yields an empty set, so callers treat it as a directory without
			// rights.
			return directory == null ? EnumSet.noneOf(Permission.class) : permissions(orgId, userId, directory);
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
		}
	}

	private Set<Permission> permissions(Long orgId, Long userId, ContactDirectory directory) throws PortalException
	{
		try
		{
			// Only the shares with this user in this one directory are read, unlike the bulk query
			// in getAddressbooks.
			return permissions(orgId, userId, directory, shareRepository.findSharedWithUserInDirectory(orgId, userId, directory.getId()));
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read the shares of contact directory " + directory.getId() + ": " + e.getMessage(), e);
		}
	}

	private static Set<Permission> permissions(Long orgId, Long userId, ContactDirectory directory, List<ContactDirShare> shares)
	{
		// Ownership counts only inside the asking organization. For example, user 7 owning a
		// directory of org 3 gets nothing from ownership when asking with orgId 4.
		if (userId.equals(directory.getOwnerId()) && orgId.equals(directory.getOrgId()))
		{
			return EnumSet.allOf(Permission.class);
		}
		Set<Permission> permissions = EnumSet.noneOf(Permission.class);
		// VIEW on the organization directory is granted only when the directory belongs to the
		// asking organization.
		if (orgId.equals(directory.getOrgId()) && ORG_DIRECTORY.equals(directory.getDirectoryTypeId()))
		{
			permissions.add(Permission.VIEW);
		}
		// The rights of all shares are combined. For example, one share with allowAdd and another
		// with allowEdit give VIEW, ADD and EDIT. A null flag counts as false.
		for (ContactDirShare share : shares)
		{
			permissions.add(Permission.VIEW);
			if (Boolean.TRUE.equals(share.getAllowAdd()))
			{
				permissions.add(Permission.ADD);
			}
			if (Boolean.TRUE.equals(share.getAllowEdit()))
			{
				permissions.add(Permission.EDIT);
			}
		}
		return permissions;
	}

	private ContactDirectory findDirectory(Long contactDirectoryId) throws PortalException
	{
		try
		{
			ContactDirectory directory = directoryRepository.findById(contactDirectoryId);
			if (directory == null)
			{
				throw new PortalException("Contact directory " + contactDirectoryId + " does not exist");
			}
			return directory;
		}
		catch (CrudException e)
		{
			throw new PortalException("Cannot read contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
		}
	}

	private static ContactDirectoryTO toTransferObject(ContactDirectory directory, Set<Permission> permissions)
	{
		// The directory's fields are copied into a new transfer object, and the computed rights
		// are then attached to it.
		ContactDirectoryTO to = TransferObject.fromBusinessObject(directory, new ContactDirectoryTO());
		to.setPermissions(permissions);
		return to;
	}
}
