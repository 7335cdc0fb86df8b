/*
 * Stores ContactDirEntry rows through the generic database repository and adds a lookup by
 * directory ids and deletions limited to an org's directories. Each deletion first describes the
 * allowed directories with a ContactDirectory example that also admits an alternative directory.
 * It then uses that example as the value of an IN condition on the entry's contactDirectoryId and
 * calls deleteMatching. A QueryException raised while building a condition is rethrown as a
 * CrudException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirEntryDBRepository extends AbstractDBRepository<ContactDirEntry> implements ContactDirEntryRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirEntry> dao() {
        return DaoFactory.getDao(ContactDirEntryDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirEntry newEntity() {
        return new ContactDirEntry();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public List<ContactDirEntry> findByDirectoryIds(@NotNull List<Long> directoryIds) throws CrudException {
        // An empty list returns at once, so no query with an empty IN list is built. A null list
        // fails here with a NullPointerException.
        if (directoryIds.isEmpty()) {
            return Collections.emptyList();
        }

        ContactDirEntry example = new ContactDirEntry();
        try {
            // The ids are passed as one IN condition on a fresh example, so contactDirectoryId is
            // the only criterion added here.
            example.addCondition("contactDirectoryId", BaseConfig.IN, directoryIds);
        } catch (QueryException exception) {
            throw new CrudException("Error while building pattern for getAllInDirectoryIds", exception);
        }
        return findByExample(example);
    }

    @Override
    public void deleteAllForUser(@NotNull Long orgId, @NotNull Long userIdId) throws CrudException {
        // Null arguments are rejected before any example is built, and the message names the
        // missing argument.
        Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: orgId is null");
        Objects.requireNonNull(userIdId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: userIdId is null");

        ContactDirectory contactDir = new ContactDirectory();
        contactDir.setOrgId(orgId);
        contactDir.setOwnerId(userIdId);
        // The directory example requires the org, the owner and the entry type text together.
        contactDir.setEntryType("ContactDirectory");

        // also match the directory with type id 1
        ContactDirectory singleOrgDir = new ContactDirectory();
        singleOrgDir.setDirectoryTypeId(1L);
        contactDir.addAlternative(singleOrgDir);

        ContactDirEntry contactDirEntry = new ContactDirEntry();
        try {
            // The IN value here is the ContactDirectory example built above, not a collection of
            // ids.
            contactDirEntry.addCondition("contactDirectoryId", BaseConfig.IN, contactDir);
        } catch (QueryException exception) {
            throw new CrudException("Could not build pattern for deleteAllContactDirEntries", exception);
        }
        // The count from deleteMatching is not passed back to the caller.
        deleteMatching(contactDirEntry);
    }

    @Override
    public long deleteAllForUserInDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException {
        Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: orgId is null");
        Objects.requireNonNull(userIdId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: contactDirectoryId is null");

        ContactDirectory contactDir = new ContactDirectory();
        // The directory is fixed by its id and the org, together with the entry type text.
        contactDir.setId(contactDirectoryId);
        contactDir.setOrgId(orgId);
        contactDir.setEntryType("ContactDirectory");

        // also match the directory with type id 1
        ContactDirectory singleOrgDir = new ContactDirectory();
        singleOrgDir.setDirectoryTypeId(1L);
        contactDir.addAlternative(singleOrgDir);

        ContactDirEntry contactDirEntry = new ContactDirEntry();
        try {
            contactDirEntry.addCondition("contactDirectoryId", BaseConfig.IN, contactDir);
        } catch (QueryException exception) {
            throw new CrudException("Could not build pattern for deleteAllContactDirEntries", exception);
        }
        // Returns the count from deleteMatching, so the caller can see whether anything was
        // removed.
        return deleteMatching(contactDirEntry);
    }

	@Override
	public void deleteEntries(@NotNull Long orgId, @NotNull Long userIdId, @NotNull List<Long> contactDirEntryIds) throws CrudException {
		Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not delete contact dir entries: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirEntryDBRepository: Can not delete contact dir entries: userIdId is null");
		Objects.requireNonNull(contactDirEntryIds, "ContactDirEntryDBRepository: Can not delete contact dir entries: contactDirEntryIds is null");

		// An empty id list deletes nothing and returns before any pattern is built.
		if (contactDirEntryIds.isEmpty()) {
			return;
		}

		ContactDirectory contactDir = new ContactDirectory();
		contactDir.setOrgId(orgId);
		contactDir.setEntryType("ContactDirectory");

		// also match the directory with id 1
		ContactDirectory singleOrgDir = new ContactDirectory();
		singleOrgDir.setId(1L);
		contactDir.addAlternative(singleOrgDir);

		ContactDirEntry contactDirEntry = new ContactDirEntry();
		try {
			contactDirEntry.addCondition("contactDirectoryId", BaseConfig.IN, contactDir);
			// Both IN conditions are set on the same example: one limits the directory and the
			// other lists the entry ids.
			contactDirEntry.addCondition("contactDirEntryId", BaseConfig.IN, contactDirEntryIds);
		} catch (QueryException exception) {
			throw new CrudException("Could not build pattern for deleting ContactDirEntr", exception);
		}
		deleteMatching(contactDirEntry);
	}
}
