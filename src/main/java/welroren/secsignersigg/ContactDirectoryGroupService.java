/*
 * Manages groups inside contact directories and the member rows that link a group to directory
 * entries. Groups are ContactDirGroup records, membership is ContactDirGrpEnt rows holding a group
 * id and an entry id, and entries are ContactDirEntry records read through their own repository.
 * Creating, editing, listing and per-group deletion first ask the permissions service about the
 * group's directory; repository and query failures are wrapped in PortalException. Deleting groups
 * runs in a fixed order: workflow rows that point at the groups go first over the injected
 * connection, then member rows, then the groups.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirectoryGroupService {

    /**
     * Stores and queries the group records.
     */
    @Inject
    private ContactDirGroupRepository groupDao;

    /**
     * Stores and queries the member rows, each linking one group to one entry.
     */
    @Inject
    private ContactDirGrpEntRepository groupEntryDao;

    /**
     * Turns member entry ids back into full entries in getAllEntriesForGroup.
     */
    @Inject
    private ContactDirEntryRepository entryDao;

    /**
     * Maps a user id within an organisation to its SecSignID for the membership check.
     */
    @Inject
    private SecSignIdService2 secSignIdResolver;

    /**
     * Answers the create, edit and view checks per directory and lists a user's address books.
     */
    @Inject
    private AddressbookPermissions directoryService;
    
    /**
     * Used by deleteWorkflowReferences, which passes it to each workflow DAO it calls.
     */
    @Inject
    private Connection connection;

    /**
     * Callers treat a null result as a missing group and raise their own PortalException.
     */
    @Nullable
    public ContactDirGroup getContactDirGroup(@NotNull Long contactDirGroupId) throws PortalException{
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: getContactDirGroup contactDirGroupId can not be null");

        try {
            return groupDao.findById(contactDirGroupId);
        } catch (CrudException ex) {
            throw new PortalException("Error while reading ContactDirGroup with id " + contactDirGroupId, ex);
        }
    }


    /**
     * Finds the groups of a SecSignId by joining member rows to entries on contactDirEntryId and
     * matching the entry's secSignId; returning a set means a group reached through several
     * matching entries appears once, and no match gives an empty set.
     */
    @NotNull
    public Set<Long> getAllGroupsOfUser(@NotNull Long orgId, @NotNull String secSignId) throws PortalException {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: getAllGroupsOfUserIdId orgId can not be null");
        Objects.requireNonNull(secSignId, "ContactDirectoryGroupService: getAllGroupsOfUserIdId secSignId can not be null");
        // requireNonNull lets an empty string through, so it is rejected here before any query is
        // built.
        if(StringUtils.isEmpty(secSignId)){
            throw new PortalException("ContactDirectoryGroupService: Can not getAllGroupsOfUserIdId for empty SecSignId");
        }

        final ContactDirGrpEnt ent;
        try {
            final ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignId);
            entry.setSelectPattern(new ContactDirEntry());

            ent = new ContactDirGrpEnt();
            // The join makes the query return member rows whose linked entry carries the given
            // SecSignId.
            ent.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});
        } catch (SdeException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while building query for getAllGroupsOfUserIdId" , ex);
        }

        try {
            return groupEntryDao.findByExample(ent)
                .stream()
                .map(ContactDirGrpEnt::getContactDirGroupId)
                .collect(Collectors.toSet());
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while querying getAllGroupsOfUserIdId for secSignId " + secSignId, ex);
        }
    }

    /**
     * Package-private search of group names within the given directories; the pattern is
     * lower-cased and wrapped in wildcards, so "Ann" becomes '%ann%' and matches "Joanne", and the
     * directory restriction is added as a nested condition.
     */
    final List<ContactDirGroup> searchContactDirGroups(
        @NotNull String searchPattern, @Nullable String sortOrder, boolean ascending, List<Long> contactDirectoryIds) throws PortalException {

        Objects.requireNonNull(searchPattern, "Can not search for contact dir group: searchPattern is null");

        final ContactDirGroup example = new ContactDirGroup();

        try {
            final ContactDirGroup sub =  new ContactDirGroup();
            sub.addCondition("contactDirectoryId", BaseConfig.IN, contactDirectoryIds);

            // Applying LOWER to the column and lower-casing the pattern together make the match
            // ignore case.
            example.setColumnFunction("name", BaseConfig.LOWER);
            example.addCondition("name", BaseConfig.LIKE, '%' + searchPattern.toLowerCase() + '%');
            example.addCondition(sub);

        } catch (QueryException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while building query for searching contact dir groups, searchPattern: " + searchPattern, ex);
        }

        // The sort column is trimmed and given a direction, so " name " with ascending false
        // becomes "name DESC"; with no sortOrder the repository order is kept.
        if(!StringUtils.isEmpty(sortOrder)){
            example.setOrderBy(sortOrder.trim() + ' ' + (ascending ? "ASC" : "DESC"));
        }

        try {
            return groupDao.findByExample(example);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while searching contact dir groups, searchPattern: " +  searchPattern, ex);
        }
    }

    /**
     * Builds the group from the transfer object, stamps the user as creator and modifier, checks
     * create rights in the requested directory, saves the group, then saves its member rows.
     */
    public ContactDirGroup createGroup(
        @NotNull Long orgId, @NotNull Long userIdId, @NotNull ContactDirGroup2 groupTO) throws PortalException
    {
        Objects.requireNonNull(orgId,                           "ContactDirectoryGroupService: Can not createGroup: orgId is null");
        Objects.requireNonNull(userIdId,                         "ContactDirectoryGroupService: Can not createGroup: userIdId is null");
        Objects.requireNonNull(groupTO,                          "ContactDirectoryGroupService: Can not createGroup: groupTO is null");
        Objects.requireNonNull(groupTO.getContactDirectoryId(), "ContactDirectoryGroupService: Can not createGroup: groupTO.contactDirectoryId is null");

        // An empty name is rejected before the permission check or any write.
        if(StringUtils.isEmpty(groupTO.getName())){
            throw new PortalException("ContactDirectoryGroupService: Can not createGroup: groupName is empty");
        }

        final ContactDirGroup group = TransferObject.toBusinessObject(groupTO, new ContactDirGroup());
        group.setCreatedBy(userIdId);
        group.setModifiedBy(userIdId);

        // The check comes before any write, so a refused user leaves nothing in storage.
        if(directoryService.canCreateGroups(orgId, userIdId, groupTO.getContactDirectoryId()) == false){
            throw new PortalException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to create groups in contact directory " + groupTO.getContactDirectoryId());
        }

        try {
            groupDao.save(group);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Could not create group for contact directory id " + groupTO.getContactDirectoryId(), ex);
        }

        // A null entry id list means the group is created with no members; an empty list leads to
        // saveAll with an empty list.
        if(groupTO.getContactDirEntryIds() != null){
            try {
                // Member rows need the group id, which is read from the group after it has been
                // saved.
                groupEntryDao.saveAll(createGroupEntries(group.getId(), userIdId, groupTO.getContactDirEntryIds()));
            } catch (CrudException ex) {
                throw new PortalException("ContactDirectoryGroupService: Could not create group entry for group id " + group.getId(), ex);
            }
        }

        return group;
    }


    /**
     * Updates the stored group by record id after checking edit rights in the directory the stored
     * group belongs to, not the one named in the transfer object.
     */
    public void updateGroup(@NotNull Long orgId, @NotNull Long userIdId, @NotNull ContactDirGroup2 groupTO) throws PortalException{
        Objects.requireNonNull(orgId,                         "ContactDirectoryGroupService: Can not updateGroup: orgId is null");
        Objects.requireNonNull(userIdId,                       "ContactDirectoryGroupService: Can not updateGroup: userIdId is null");
        Objects.requireNonNull(groupTO,                        "ContactDirectoryGroupService: Can not updateGroup: groupTO is null");
        Objects.requireNonNull(groupTO.getContactDirGroupId(),"ContactDirectoryGroupService: Can not createGroup: groupTO.getContactDirGroupId is null");

        if(StringUtils.isEmpty(groupTO.getName())){
            throw new PortalException("ContactDirectoryGroupService: Can not updateGroup: groupName is empty");
        }

        final ContactDirGroup group = getContactDirGroup(groupTO.getContactDirGroupId());

        if(group == null){
            throw new PortalException("ContactDirectoryGroupService: Error while trying to update contact directory group " +  groupTO.getContactDirGroupId() + " does not exist");
        }

        if(directoryService.canEditGroups(orgId, userIdId, group.getContactDirectoryId()) == false){
            throw new PortalException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to edit groups in contact directory " + group.getContactDirectoryId());

        }

        // Only the modifier is stamped here; the creator fields are not set on the update values.
        final ContactDirGroup updated = TransferObject.toBusinessObject(groupTO, new ContactDirGroup());
        updated.setModifiedBy(userIdId);

        // The example carries only the record id, so updateMatching targets that single group row.
        final ContactDirGroup expected = new ContactDirGroup();
        expected.setRecordId(group.getRecordId());

        try {
            // writes the changed values to the group matching the record id
            groupDao.updateMatching(expected, updated);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while trying to update contact directory group " + group.getRecordId() , ex);
        }
    }

    /**
     * Adds members without duplicating existing ones, guarded by create rights in the group's
     * directory: if the group holds entries 3 and 5 and entryIds is [5, 7], only a row for 7 is
     * saved.
     */
    public void addEntriesToGroup(
        @NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirGroupId, @NotNull List<Long> entryIds) throws PortalException {

        Objects.requireNonNull(orgId,           "ContactDirectoryGroupService: Can not createGroup: orgId is null");
        Objects.requireNonNull(userIdId,         "ContactDirectoryGroupService: Can not createGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Can not createGroup: contactDirGroupId is null");
        Objects.requireNonNull(entryIds,         "ContactDirectoryGroupService: Can not createGroup: entryIds is null");

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);

        if(group == null){
            throw new PortalException("ContactDirectoryGroupService: Can not add entries to group " + contactDirGroupId + " - Group does not exist");
        }
        if(directoryService.canCreateGroups(orgId, userIdId, group.getContactDirectoryId()) == false){
            throw new PortalException("ContactDirectoryGroupService: Can not add entries to group " + contactDirGroupId + " - User is not allowed to add");
        }

        // getAllEntriesForGroup reloads the group and requires view rights as well; it also
        // returns only entries that entryDao still finds, so a member row whose entry is gone is
        // not counted as existing.
        final List<Long> existingEntryIds = getAllEntriesForGroup(orgId, userIdId, contactDirGroupId)
            .stream()
            .map(ContactEntryRefTO::getContactDirEntryId)
            .collect(Collectors.toList());

        // Only ids already in the group are filtered out; the same id given twice in entryIds
        // produces two rows.
        final List<ContactDirGrpEnt> newEntries = createGroupEntries(contactDirGroupId, userIdId, entryIds)
            .stream()
            .filter(entry -> !existingEntryIds.contains(entry.getContactDirEntryId()))
            .collect(Collectors.toList());

        try {
            groupEntryDao.saveAll(newEntries);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Could not create group entry for group id " + contactDirGroupId, ex);
        }
    }


    /**
     * Builds one unsaved member row per entry id, in the input order, stamped with the creator; an
     * empty list gives an immutable empty list.
     */
    private static List<ContactDirGrpEnt> createGroupEntries(@NotNull Long contactDirGroupId, @NotNull Long userIdId, @NotNull List<Long> entryIds){
        Objects.requireNonNull(contactDirGroupId,     "Can not createGroupEntries: contactDirGroupId is null");
        Objects.requireNonNull(userIdId,               "Can not createGroupEntries: userIdId is null");
        Objects.requireNonNull(entryIds,              "Can not createGroupEntries: entryIds is null");

        return entryIds.isEmpty() ? Collections.emptyList() : entryIds
            .stream()
            .map(entryId -> {
                final ContactDirGrpEnt entryTO = new ContactDirGrpEnt();
                entryTO.setContactDirGroupId(contactDirGroupId);
                entryTO.setContactDirEntryId(entryId);
                entryTO.setCreatedBy(userIdId);
                return entryTO;
            }).collect(Collectors.toList());
    }

    /**
     * Lists every group of a directory the user may view, each with the ids of its member entries.
     */
    public List<ContactDirGroup2> getAllGroupsWithEntries(
        @NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws PortalException
    {
        Objects.requireNonNull(orgId,               "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: orgId is null");
        Objects.requireNonNull(userIdId,             "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Can not getAllGroupsWithEntries: contactDirectoryId is null");

        if(directoryService.canViewGroups(orgId, userIdId, contactDirectoryId) == false){
            throw new PortalException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to view contact directory " + contactDirectoryId);
        }

        final List<ContactDirGroup> groups;

        final ContactDirGroup example = new ContactDirGroup();
        example.setContactDirectoryId(contactDirectoryId);

        try {
            groups = groupDao.findByExample(example);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Could not get contact groups from directory " + contactDirectoryId, ex);
        }

        final List<ContactDirGroup2> result = new ArrayList<>();

        for(ContactDirGroup dirGroup: groups){
            final ContactDirGroup2 groupTO = TransferObject.fromBusinessObject(dirGroup, new ContactDirGroup2());

            final ContactDirGrpEnt entryExample = new ContactDirGrpEnt();
            // Member rows are looked up by the group's record id.
            entryExample.setContactDirGroupId(dirGroup.getRecordId());

            if(!groups.isEmpty()) {
                try {
                    // One query per group: a directory with ten groups makes ten member queries
                    // after the group query.
                    final List<Long> ids = groupEntryDao.findByExample(entryExample).stream().map(ContactDirGrpEnt::getContactDirEntryId).collect(Collectors.toList());
                    groupTO.setContactDirEntryIds(ids);
                } catch (CrudException ex) {
                    throw new PortalException("ContactDirectoryGroupService: Could not get contact entries for groups from directory " + contactDirectoryId, ex);
                }
            }
            result.add(groupTO);
        }

        return result;
    }

    /**
     * Returns the groups whose name contains the search pattern (ignoring case) from the contact
     * directories whose groups the user may view, each with its directory's name. With a sortBy
     * the groups are sorted by name, ignoring case.
     */
    @NotNull
    public List<ContactDirGroup2> searchGroups(@NotNull Long orgId, @NotNull Long userIdId, @NotNull String searchPattern, @Nullable String sortBy,
        boolean sortAscending) throws PortalException
    {
        Objects.requireNonNull(orgId, "ContactDirectoryGroupService: Can not searchGroups: orgId is null");
        Objects.requireNonNull(userIdId, "ContactDirectoryGroupService: Can not searchGroups: userIdId is null");
        Objects.requireNonNull(searchPattern, "ContactDirectoryGroupService: Can not searchGroups: searchPattern is null");

        // Walks the user's address books, skips those whose groups the user may not view, and
        // filters each directory's groups in memory by name; for example the pattern "team"
        // matches "Sales Team", which is returned with its address book name.
        final List<ContactDirGroup2> result = new ArrayList<>();
        for (ContactDirectoryTO directory : directoryService.getAddressbooks(orgId, userIdId)) {
            if (!directoryService.canViewGroups(orgId, userIdId, directory.getContactDirectoryId())) {
                continue;
            }
            final ContactDirGroup example = new ContactDirGroup();
            example.setContactDirectoryId(directory.getContactDirectoryId());
            try {
                for (ContactDirGroup dirGroup : groupDao.findByExample(example)) {
                    if (StringUtils.containsIgnoreCase(dirGroup.getName(), searchPattern)) {
                        final ContactDirGroup2 groupTO = TransferObject.fromBusinessObject(dirGroup, new ContactDirGroup2());
                        groupTO.setAddressBookName(directory.getName());
                        result.add(groupTO);
                    }
                }
            } catch (CrudException ex) {
                throw new PortalException("ContactDirectoryGroupService: Could not get contact groups from directory " + directory.getContactDirectoryId(), ex);
            }
        }
        if (StringUtils.isNotEmpty(sortBy)) {
            // String.valueOf turns a null name into the text "null" so the sort cannot fail on it;
            // descending order is the reversed ascending list, so groups with equal names also
            // swap places.
            result.sort(java.util.Comparator.comparing(group -> String.valueOf(group.getName()).toLowerCase()));
            if (!sortAscending) {
                Collections.reverse(result);
            }
        }
        return result;
    }

    /**
     * Returns the entries in a group after checking that the group exists and that the user may
     * view groups in its directory.
     */
    @NotNull
    public List<ContactEntryRefTO> getAllEntriesForGroup(
        @NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirGroupId) throws PortalException
    {
        Objects.requireNonNull(orgId,           "ContactDirectoryGroupService: Can not getAllEntriesForGroup: orgId is null");
        Objects.requireNonNull(userIdId,         "ContactDirectoryGroupService: Can not getAllEntriesForGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Can not getAllEntriesForGroup: contactDirGroupId is null");

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);

        if(group == null){
            throw new PortalException("ContactDirectoryGroupService: Can not get all entries for group " + contactDirGroupId + " - Group does not exist");
        }
        if(directoryService.canViewGroups(orgId, userIdId, group.getContactDirectoryId()) == false){
            throw new PortalException("ContactDirectoryGroupService Can not get all entries for group " + contactDirGroupId + " - User is not allowed to view entries");
        }

        final ContactDirGrpEnt example = new ContactDirGrpEnt();
        example.setContactDirGroupId(contactDirGroupId);

        final Set<Long> ids;
        try {
            // Collecting into a set collapses repeated member rows for the same entry.
            ids = groupEntryDao.findByExample(example)
                .stream()
                .map(ContactDirGrpEnt::getContactDirEntryId)
                .collect(Collectors.toSet());
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Could not get contact entries for groups from group " + contactDirGroupId, ex);
        }

        // An empty group returns an immutable empty list without calling findByIds.
        if(ids.isEmpty()){
            return Collections.emptyList();
        }

        try {
            final List<ContactDirEntry> entries = entryDao.findByIds(ids);
            return TransferObject.convertList(entries, ContactEntryRefTO::new);
        } catch (CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Error while trying to getAllEntriesForGroup for contactDirGroupId " + contactDirGroupId, ex);
        }
    }

    /**
     * A user counts as a member when at least one member row of the group joins to an entry
     * carrying the user's SecSignId; this method makes no permission check.
     */
    public boolean isMemberOfGroup(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirGroupId) throws PortalException {
        try {
            // check if the user is found in at least one of the entries

            final SecSignID id = secSignIdResolver.findSecSignIdByUserIdId(userIdId, orgId);

            final ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(id.getSecSignId());
            entry.setSelectPattern(new ContactDirEntry());

            final ContactDirGrpEnt allUsers = new ContactDirGrpEnt();
            allUsers.setContactDirGroupId(contactDirGroupId);
            allUsers.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});

            return groupEntryDao.countExisting(allUsers) > 0;
        } catch(SQLException | SdeException | CrudException ex){
            throw new PortalException("Error while checking if userIdId " + userIdId + " is member of group " + contactDirGroupId, ex);
        }
    }

    /**
     * Removes every member row for the listed entry ids in all groups; the IN condition has no
     * group restriction, and contactDirEntryId is only passed to the edit check.
     */
    public void deleteEntryInAllGroups(
        @NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirEntryId, @NotNull List<Long> entryIds) throws PortalException
    {
        Objects.requireNonNull(orgId, "Can not deleteEntryInAllGroups: orgId is null");
        Objects.requireNonNull(userIdId, "Can not deleteEntryInAllGroups: userIdId is null");
        Objects.requireNonNull(entryIds, "Can not deleteEntryInAllGroups: contactDirEntryId is null");

        // An empty list returns before the permission check and before any delete.
        if(entryIds.isEmpty()) {
            return;
        }

        if(directoryService.canEditGroups(orgId, userIdId, contactDirEntryId) == false){
            throw new PortalException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to delete entries in group " + contactDirEntryId);
        }

        try {
            final ContactDirGrpEnt example = new ContactDirGrpEnt();
            example.addCondition("contactDirEntryId", BaseConfig.IN, entryIds);
            groupEntryDao.delete(example);

        } catch (CrudException | QueryException ex) {
            throw new PortalException("Error while trying to delete contact dir entries in all groups: " + ex.getMessage(), ex);
        }
    }

    /**
     * Removes the listed entries from one group after checking edit rights in the group's
     * directory; ids that are not members are ignored by the delete.
     */
    public void deleteEntriesFromGroup(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirGroupId, @NotNull List<Long> entryIds) throws PortalException{
        Objects.requireNonNull(orgId,           "ContactDirectoryGroupService: Can not deleteEntriesInGroup: orgId is null");
        Objects.requireNonNull(userIdId,         "ContactDirectoryGroupService: Can not deleteEntriesInGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Can not deleteEntriesInGroup: contactDirGroupId is null");
        Objects.requireNonNull(entryIds,         "ContactDirectoryGroupService: Can not deleteEntriesInGroup: contactDirEntryIds is null");

        // An empty list returns early, before the group lookup and the permission check.
        if(entryIds.isEmpty()){
            return;
        }

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);

        if(group == null){
            throw new PortalException("ContactDirectoryGroupService: Can not deleteEntriesInGroup: Did not find contactDirGroup with id " + contactDirGroupId);
        }

        if(directoryService.canEditGroups(orgId, userIdId, group.getContactDirectoryId()) == false){
            throw new PortalException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to delete entries in group " + contactDirGroupId);
        }

        final ContactDirGrpEnt example = new ContactDirGrpEnt();
        // The group id and the IN condition together limit the delete to the listed entries within
        // this group only.
        example.setContactDirGroupId(contactDirGroupId);

        try {
            example.addCondition("contactDirEntryId", BaseConfig.IN, entryIds);
            groupEntryDao.delete(example);
        } catch (QueryException | CrudException ex) {
            throw new PortalException("ContactDirectoryGroupService: Could not get delete contact directory group entries in group " + contactDirGroupId, ex);
        }
    }

    /**
     * Deletes every group of a directory; the group ids come from getAllGroupsWithEntries, which
     * requires view rights and loads the member ids as well.
     */
    public void deleteAllGroupsOfContactDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws PortalException{
        Objects.requireNonNull(orgId,                       "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: orgId is null");
        Objects.requireNonNull(userIdId,                     "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId,           "ContactDirectoryGroupService: Can not deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

        final List<Long> groupIds = getAllGroupsWithEntries(orgId, userIdId, contactDirectoryId)
            .stream()
            .map(ContactDirGroup2::getContactDirGroupId)
            .collect(Collectors.toList());

        deleteGroups(orgId, userIdId, groupIds);
    }


    /**
     * Deletes groups and everything that refers to them; this method makes no permission check of
     * its own.
     */
    public void deleteGroups(@NotNull Long orgId, @NotNull Long userIdId, @NotNull List<Long> contactDirGroupIds) throws PortalException {
        Objects.requireNonNull(orgId,             "ContactDirectoryGroupService: Can not deleteGroups: orgId is null");
        Objects.requireNonNull(userIdId,           "ContactDirectoryGroupService: Can not deleteGroups: userIdId is null");
        Objects.requireNonNull(contactDirGroupIds, "ContactDirectoryGroupService: Can not deleteGroups: contactDirGroupIds is null");

        if(contactDirGroupIds.isEmpty()) {
            return;
        }

        try {

            // Workflow rows and member rows refer to the group ids, so they are deleted before the
            // groups.
            deleteWorkflowReferences(contactDirGroupIds);

            final ContactDirGrpEnt entryExample = new ContactDirGrpEnt();
            entryExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
            groupEntryDao.delete(entryExample);

            final ContactDirGroup example = new ContactDirGroup();
            example.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
            groupDao.delete(example);

        } catch (QueryException | SQLException | ConfigException | CrudException ex) {
            throw new PortalException("Error while trying to delete contact directory groups: " + ex.getMessage(), ex);
        }
    }


    /**
     * Deletes, for each of six workflow tables, the rows whose contactDirGroupId is among the
     * given ids, then handles the two step signer tables, whose linked templates must be removed
     * before the signer rows themselves.
     */
    private final void deleteWorkflowReferences(@NotNull List<Long> contactDirGroupIds) throws QueryException, ConfigException, SQLException{
        if(contactDirGroupIds.isEmpty()) {
            return;
        }

        final WorkflAccess accessExample = new WorkflAccess();
        accessExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(WorkflAccessDao.class).delete(accessExample, connection);

        final WorkflAdmin adminExample = new WorkflAdmin();
        adminExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(WorkflAdminDao.class).delete(adminExample, connection);

        final WorkflowManager managerExample = new WorkflowManager();
        managerExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(WorkflowManagerDao.class).delete(managerExample, connection);

        final WorkflPfManager pfManagerExample = new WorkflPfManager();
        pfManagerExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(ManagerRepo.class).delete(pfManagerExample, connection);

        final WorkflPfObserver observerExample = new WorkflPfObserver();
        observerExample.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(ObserverRepo.class).delete(observerExample, connection);

        final WorkflowObserver observerExample2 = new WorkflowObserver();
        observerExample2.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);
        DaoFactory.getDao(WorkflowObserverDao.class).delete(observerExample2, connection);


        final WorkflStepSigner stepSigner = new WorkflStepSigner();
        stepSigner.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);

        final WorkflStepSignerDao stepSignerDao = DaoFactory.getDao(WorkflStepSignerDao.class);
        // Signer rows are read first because their ids are needed to delete the templates, one
        // deleteById call per row, before the rows are removed.
        final List<WorkflStepSigner> templates = stepSignerDao.find(stepSigner, connection);
        if(templates.isEmpty() == false){

            final TemplateRepo templateRepo = DaoFactory.getDao(TemplateRepo.class);
            for(WorkflStepSigner step :templates){
                templateRepo.deleteById(step.getId(), connection);
            }

            stepSignerDao.delete(stepSigner, connection);
        }

        final WflPfStepSigner pfStepSigner = new WflPfStepSigner();
        pfStepSigner.addCondition("contactDirGroupId", BaseConfig.IN, contactDirGroupIds);

        final StepSignerLoader pfStepSignerDao = DaoFactory.getDao(StepSignerLoader.class);
        final List<WflPfStepSigner> steps = pfStepSignerDao.find(pfStepSigner, connection);
        if(steps.isEmpty() == false){
            // Portfolio step ids are collected for a single deleteByIds call, and the signer rows
            // are deleted after their templates.
            final List<Long> templateIds = steps
                .stream()
                .map(WflPfStepSigner::getId)
                .collect(Collectors.toList());

            final PortfolioStepBo pfTemplate = DaoFactory.getDao(PortfolioStepBo.class);
            pfTemplate.deleteByIds(templateIds, connection);
            pfStepSignerDao.delete(pfStepSigner, connection);
        }
    }

}
