/*
 * Collects the contact directory entries a user may see and labels each one with the permissions
 * and name of its directory. The three public methods all call getEntries, passing at most one of
 * a directory id or an entry id to set the scope: one directory, the directory holding one entry,
 * or every address book the user may see. getEntries first asks the permissions service for the
 * directories in that scope, then loads the entries of those directories, or the single entry by
 * id, and matches each entry back to its directory.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.ContactDirEntry;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirEntryCollectorService {

    /**
     * Reads entries either by a list of directory ids or by a single entry id.
     */
    @Inject
    private ContactDirEntryRepository entryDao;

    /**
     * Supplies the directories a user may see; their permissions and names are copied onto each
     * returned entry.
     */
    @Inject
    private AddressbookPermissions directoryService;


    /**
     * Only the entry id is passed down, so getEntries finds the directory through
     * getContactDirectoryForEntry and reads just that entry by id.
     */
    public AddressBookEntry2 getContactDirEntryForUser(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirEntryId) throws PortalException{
        Objects.requireNonNull(orgId,            "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: orgId is null");
        Objects.requireNonNull(userIdId,          "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: userIdId is null");
        Objects.requireNonNull(contactDirEntryId, "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: contactDirEntryId is null");

        final List<AddressBookEntry2> entries = getEntries(orgId, userIdId, null, contactDirEntryId);

        // The result must hold exactly one element; an empty list and a list with more than one
        // entry both raise PortalException.
        if(entries.isEmpty()){
            throw new PortalException("ContactDirEntryCollectorService: Did not find any contact directory entry for contactDirEntryId " + contactDirEntryId);
        }
        if(entries.size() > 1){
            throw new PortalException("ContactDirEntryCollectorService: Found " + entries.size() + "  contact directory entries for contactDirEntryId " + contactDirEntryId + " - Expected exactly one!");
        }

        return entries.get(0);
    }


    /**
     * Passing the directory id with no entry id limits the query to that one directory, as
     * returned by getContactDirectoryForUser.
     */
    public List<AddressBookEntry2> getContactDirEntriesForUser(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws PortalException{
        Objects.requireNonNull(orgId,              "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser orgId is null");
        Objects.requireNonNull(userIdId,            "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser contactDirectoryId is null");

        return getEntries(orgId, userIdId, contactDirectoryId, null);
    }

    /**
     * No null checks here because getEntries does them; with both scope ids null, entries come
     * from every address book returned by getAddressbooks.
     */
    public List<AddressBookEntry2> getAllContactDirEntriesForUser(@NotNull Long orgId, @NotNull Long userIdId) throws PortalException{
        return getEntries(orgId, userIdId, null, null);
    }

    private final List<AddressBookEntry2> getEntries(@NotNull Long orgId, @NotNull Long userIdId, @Nullable Long contactDirectoryId, @Nullable Long contactDirEntryId) throws PortalException {
        Objects.requireNonNull(orgId,    "Cannot getEntries: orgId is null");
        Objects.requireNonNull(userIdId, "Cannot getEntries: userIdId is null");

        // The two ids select different lookups, so both at once has no meaning;
        // getContactDirectories repeats the same check.
        if(contactDirectoryId != null && contactDirEntryId != null){
            throw new IllegalArgumentException("Cannot getEntries: Both contactDirectoryId and contactDirEntryId are set, only one of them is allowed at the same time");
        }

        Log.info("ContactDirEntryCollectorService: Getting all contact directories user " + userIdId + " is allowed to see");

        final List<ContactDirectoryTO> directories = getContactDirectories(orgId, userIdId, contactDirectoryId, contactDirEntryId);
        final List<Long> directoryIds =  directories.stream().map(directory -> directory.getContactDirectoryId()).collect(Collectors.toList());

        Log.info("ContactDirEntryCollectorService: Getting all ContactDirEntries for userIdId " + userIdId + " from directories " + CollectionUtils.join(directoryIds, ","));

        final List<ContactDirEntry> dbEntries;
        // Without an entry id, entries are read for all permitted directories, for example
        // directories 4 and 9 give findByDirectoryIds([4, 9]); with an entry id only that row is
        // read.
        if(contactDirEntryId == null) {
            try {
                dbEntries = entryDao.findByDirectoryIds(directoryIds);
            } catch (CrudException ex) {
                throw new PortalException("ContactDirEntryCollectorService: Error while trying to get contact directories", ex);
            }
        }else{
            try {
                dbEntries =  Collections.singletonList(entryDao.findById(contactDirEntryId));
            } catch (CrudException ex) {
                throw new PortalException("ContactDirEntryCollectorService: Error while trying to get contactDirEntry " + contactDirEntryId, ex);
            }
        }

        // Permissions and address book name are not part of the stored entry, so the loop below
        // fills them in on each converted object.
        final List<AddressBookEntry2> result = TransferObject.convertList(dbEntries, AddressBookEntry2::new);

        for(AddressBookEntry2 entryTO: result){

            // Linear search for the entry's directory among those fetched above; an entry whose
            // directory id is not in that list fails the whole call with PortalException instead
            // of being skipped.
            final ContactDirectoryTO dir = directories.stream()
                .filter(directory -> directory.getContactDirectoryId().equals(entryTO.getContactDirectoryId()))
                .findFirst()
                .orElseThrow(() -> new PortalException("ContactDirEntryCollectorService: Did not find contact directory for ContactDirEntry " + entryTO.getContactDirEntryId()));

            entryTO.setPermissions(dir.getPermissions());
            entryTO.setAddressBookName(dir.getName());
        }

        return result;
    }

    /**
     * Chooses the directory scope: one directory by id, the directory of one entry, or all address
     * books of the user, each checked by the permissions service.
     */
    private final List<ContactDirectoryTO> getContactDirectories(
        @NotNull Long orgId, @NotNull Long userIdId, @Nullable Long contactDirectoryId, @Nullable Long contactDirEntryId) throws PortalException
    {
        Objects.requireNonNull(orgId, "Cannot getContactDirectory: orgId is null");
        Objects.requireNonNull(userIdId, "Cannot getContactDirectory: userIdId is null");

        if(contactDirectoryId != null && contactDirEntryId != null){
            throw new IllegalArgumentException("Cannot getContactDirectory: Both contactDirectoryId and contactDirEntryId are set, only one of them is allowed at the same time");
        }else if(contactDirectoryId != null){
            // Single-directory scopes wrap the service result in an immutable one-element list.
            return Collections.singletonList(directoryService.getContactDirectoryForUser(orgId, userIdId, contactDirectoryId));
        }else if(contactDirEntryId != null){
            return Collections.singletonList(directoryService.getContactDirectoryForEntry(orgId, userIdId, contactDirEntryId));
        }

        final List<ContactDirectoryTO> directories = directoryService.getAddressbooks(orgId, userIdId);

        // No visible directories is logged and answered with an immutable empty list.
        if(directories.isEmpty()) {
            Log.info("ContactDirEntryCollectorService: User " + userIdId + " is not allowed to see any contact directories");
            return Collections.emptyList();
        }
        return directories;
    }
}
