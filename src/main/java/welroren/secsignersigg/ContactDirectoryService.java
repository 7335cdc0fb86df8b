/*
 * Manages a user's contact directories (addressbooks) within an organization and the entries
 * collected in them. Storage goes through the directory and entry repositories, permission checks
 * go through the addressbook permissions component, and group work is passed to the group service.
 * Adding a signer follows one path: look up an identity profile, validate, build a lookup example
 * from the addressbook plus a SecSign ID or email, then update, create or refuse depending on how
 * many stored entries match. Collecting a contact into the default addressbook and copying entries
 * both reuse that add path. Deleting a directory removes its groups, then its permissions, then
 * its entries and the directory row.
 */
package welroren.secsignersigg;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.requireNonNull;
import static welroren.secsignersigg.SearchScope.ADDRESSBOOK;
import static welroren.secsignersigg.SearchScope.CONTINGENT;
import static welroren.secsignersigg.SearchScope.TENANT;
import static welroren.secsignersigg.StringUtils.isEmpty;
import static welroren.secsignersigg.StringUtils.isNotEmpty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

/**
 * Service for the CRUD operations on contact directories.
 * Moreover, it provides services to browse and modify the collected entries.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirectoryService {

    @Inject private ContactDirectoryRepository contactDirectoryDao;
    @Inject private ContactDirEntryRepository contactDirEntryDao;
    /**
     * Group service: searches groups for searchAddressbookEntries and deletes group data before
     * entries or directories are removed.
     */
    @Inject private ContactDirectoryGroupService contactSearchHelper;
    @Inject private AddressbookPermissions addressbookPermissions;
    @Inject private IdProfileService idProfileService;
    @Inject private SecSignIdService2 secSignIdService;
    @Inject private BooleanUserSettings userSettingsService;
    /**
     * Used only to get the organization's message source, which supplies the name of a newly
     * created default directory.
     */
    @Inject private RequestContext textService; 

    /**
     * The addressbook list from the permissions component is also the visibility set that
     * searchAddressbookEntries, mapGroupsToAddressbooks and copyEntry check against.
     */
    @NotNull
    public List<ContactDirectoryTO> getAllAddressbooksForUser(@NotNull Long orgId, @NotNull Long userId) throws PortalException {
        requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
        requireNonNull(userId, "Cannot getAllAddressbooksForUser: userIdId is null");

        return addressbookPermissions.getAddressbooks(orgId, userId);
    }
    
    /**
     * A null or empty pattern returns an immutable empty list without querying anything, so
     * callers must not add to the result.
     */
    public List<ContactDirGroup2> searchAddressbookEntries(@NotNull Long orgId, @NotNull Long userId, String searchPattern, String sortBy,
      boolean sortAscending) throws PortalException {
        if (isEmpty(searchPattern)) {
            return Collections.emptyList();
        }

        // Only the ids of the addressbooks the user may see are passed on, which limits the group
        // search to those directories.
        final List<Long> directories = addressbookPermissions.getAddressbooks(orgId, userId)
                .stream()
                .map(ContactDirectoryTO::getId)
                .collect(Collectors.toList());
        
        // The sort column and direction are passed unchanged to the group service, which orders
        // the groups; the mapping step below keeps that order.
        final List<ContactDirGroup> groupResults = contactSearchHelper.searchContactDirGroups(searchPattern,  sortBy, sortAscending, directories);
        // Fetches the addressbook list a second time so that each group can be labelled with the
        // name of its addressbook.
        return mapGroupsToAddressbooks(orgId, userId, groupResults);

    }
    
    /**
     * For each group, this searches the addressbook list linearly for a matching id. Groups
     * without a match are dropped, and the remaining groups keep their order. Example: groups in
     * directories 5 and 7 with only 5 visible give one result named after addressbook 5.
     */
    @NotNull
    private final List<ContactDirGroup2> mapGroupsToAddressbooks(@NotNull Long orgId, @NotNull Long userId, List<ContactDirGroup> groups) throws PortalException {
        List<ContactDirGroup2> ret = new ArrayList<>();
        List<ContactDirectoryTO> addressbooks = addressbookPermissions.getAddressbooks(orgId, userId);
        
        for (ContactDirGroup nextGroup : groups) {
            ContactDirectoryTO addressbook = addressbooks.stream().filter(candidate -> candidate.getId().equals(nextGroup.getContactDirectoryId())).findFirst().orElse(null);
            // Safety check if we end up here, then our user has no permission on the group.
            if (addressbook == null) {
                continue;
            }
            
            // Copies the group into a new transfer object, then adds the addressbook name, which
            // the group itself does not carry.
            ContactDirGroup2 nextGroup2 = TransferObject.fromBusinessObject(nextGroup, new ContactDirGroup2());
            nextGroup2.setAddressBookName(addressbook.getName());
            ret.add(nextGroup2);
        }
        
        return ret;
        
    }
    
    /**
     * Using this call to add an entry to a contact directory will result in the following comparisson
     * - If no matching entry exists, the entry will be added
     * - if exactly one matching entry exists, it will be updated with the provided entry
     *
     * @throws PortalException
     */  
    public void addEntryToAddressbook(@NotNull Long orgId, @NotNull Long userId, @NotNull Long addressbookId, @NotNull SignerDetails signer)
      throws PortalException {
        // Refusals for missing permission or several matching entries are only logged and the
        // method returns normally, while validation failures throw. getIdProfileForEntry below may
        // overwrite the signer's SecSignId and userIdId before the lookup is built.
        requireNonNull(orgId, "Cannot addEntryToAddressbook: orgId is null");
        requireNonNull(userId, "Cannot addEntryToAddressbook: userIdId is null");
        requireNonNull(addressbookId, "Cannot addEntryToAddressbook: addressbook is null");
        requireNonNull(signer, "Cannot addEntryToAddressbook: entry is null");

        // We try to enrich the data of the signer by looking up its profile. IF it exists.
        //
        IdProfile profile = getIdProfileForEntry(orgId, signer);
        
        // Sanity checks if it makes sense to add that contact
        //
        validateContactEntry(signer, profile);
        
        // Where clause to check if exists
        //
        ContactDirEntry lookupEntry = buildLookupEntry(signer, profile, addressbookId);
        
        try {
            // Because the profile lookup has usually set a SecSignId on the signer, matching is
            // mostly by SecSignId within this addressbook; it is by email only when no SecSignId
            // was found.
            List<ContactDirEntry> existingEntries = contactDirEntryDao.findByExample(lookupEntry);
            // Exactly one match means update, which needs modify permission on the target
            // addressbook rather than create permission.
            if (existingEntries.size() == 1) {
                if (!addressbookPermissions.canModify(orgId, userId, addressbookId)) {
                    Log.warn("User is not allowed to update contact directory entry");
                    return;
                }
                
                // The update example holds only the id of the matched entry, so exactly that row
                // is targeted.
                ContactDirEntry where = new ContactDirEntry();
                where.setId(existingEntries.get(0).getId());
                // The update path does not call fillContactFromProfile, so the values written are
                // the signer's own fields plus whatever getIdProfileForEntry set on it.
                ContactDirEntry values = toContactDirEntry(signer, addressbookId); 
                contactDirEntryDao.updateMatching(where, values);
                
            }
            else if (!existingEntries.isEmpty()) {
                Log.warn("Error while creating addressbook entry. Reason: found multiple matching entries, no automatic update");
                return;
            }
            else {
                // No match means a new entry, which needs create permission.
                if (!addressbookPermissions.canCreate(orgId, userId, addressbookId)) {
                    Log.warn("User is not allowed to create contact directory entry");
                    return;
                }
                
                // Before saving, empty fields are filled from the profile where the profile marks
                // them public.
                signer = fillContactFromProfile(orgId, profile, signer);
                ContactDirEntry values = toContactDirEntry(signer, addressbookId); 
                contactDirEntryDao.save(values);
            }
            
       }
        catch (CrudException e) {
            // Repository failures reach the caller as PortalException and keep the original as the
            // cause.
            throw new PortalException("Error while creating contact directory entry with id. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Creates a new contact in the addressbook
     *
     * @throws PortalException
     */
    public void createAddressbookEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull Long addressbookId, @NotNull SignerDetails signer)
      throws PortalException {
        // Unlike addEntryToAddressbook, this checks create permission before any lookup and throws
        // on every refusal; an existing match is an error here, not an update.
        requireNonNull(orgId, "Cannot createAddressbookEntry: orgId is null");
        requireNonNull(userId, "Cannot createAddressbookEntry: userIdId is null");
        requireNonNull(addressbookId, "Cannot createAddressbookEntry: addressbook is null");
        requireNonNull(signer, "Cannot createAddressbookEntry: entry is null");
        
        if (!addressbookPermissions.canCreate(orgId, userId, addressbookId)) {
            throw new PortalException("Could not create addressbook entry: User is not allowed to create");
        }
        
        // We try to enrich the data of the signer by looking up its profile. IF it exists.
        //
        IdProfile profile = getIdProfileForEntry(orgId, signer);
        
        // Sanity checks if it makes sense to add that contact
        //
        validateContactEntry(signer, profile);
        
        // Where clause to check if exists
        //
        ContactDirEntry lookupEntry = buildLookupEntry(signer, profile, addressbookId);
        
        // Just a safety belt here 
        //
        if (isNotEmpty(signer.getEmailAddress()) && !EmailValidator.isValid(signer.getEmailAddress())) {
            throw new PortalException("Could not create addressbook entry: Email is invalid");
        }
        
        try {
            // Uses the same lookup example as the add path, so an entry with the same SecSignId,
            // or with the same email when no SecSignId is known, blocks creation.
            List<ContactDirEntry> existingEntries = contactDirEntryDao.findByExample(lookupEntry);
            if (existingEntries.size() == 1) {              
                throw new PortalException("Could not create addressbook entry: Entry with secsignid or emailaddress already exists");
            }
            else if (existingEntries.size() > 1) {
                throw new PortalException("Error while creating addressbook entry. Reason: found multiple matching entries, no automatic update");
            }
            else {               
               // Fill the empty fields from the profile.
               //
               signer = fillContactFromProfile(orgId, profile, signer);
               
               // The entry is built after the profile fill, so public profile data ends up in the
               // saved row.
               ContactDirEntry newEntry = toContactDirEntry(signer, addressbookId);
               contactDirEntryDao.save(newEntry);
            }
            
       }
        catch (CrudException e) {
            throw new PortalException("Error while creating contact directory entry with id. Reason: " + e.getLocalizedMessage(), e);
        }
        
    }
    
    /**
     * This helper method will be used in ensureContactCollectedInDefaultAddressbook/addEntryToAddressbook as well as createAddressbookEntry
     */
    private static ContactDirEntry buildLookupEntry(@NotNull SignerDetails signer, @Nullable IdProfile profile, @NotNull Long addressbookId) {
        // Identifier precedence is the signer's SecSignId, then the profile's, then the signer's
        // email, and only one is set. Example: a signer with just an email whose profile has a
        // SecSignId is looked up by that SecSignId, and the email is ignored. Callers validate
        // first, and hasEmailOrSecSignId tests the same three conditions, so one branch always
        // applies.
        requireNonNull(signer, "Could not buildExistingContactDirEntryWhere: newContact is null");
        requireNonNull(addressbookId, "Could not buildExistingContactDirEntryWhere: contactDirectoryId is null");
        
        ContactDirEntry ret = new ContactDirEntry();
        ret.setContactDirectoryId(addressbookId);
        if (isNotEmpty(signer.getSecSignId())) {
            ret.setSecSignId(signer.getSecSignId());
        }
        else if (profile != null && profile.getSecSignId() != null) {
            ret.setSecSignId(profile.getSecSignId().getSecSignId());
        }
        else if (isNotEmpty(signer.getEmailAddress())) {
            ret.setEmailAddress(signer.getEmailAddress());
        }
        
        return ret;
    }
    
    /**
     * An addressbook entry does make sense if
     * - we can find an email
     * - we can find a secsignid
     * LDAP users are rejected.
     */
     private final void validateContactEntry(@NotNull SignerDetails signer, @Nullable IdProfile profile) throws PortalException {
        
        // LDAP users cannot be added
        //
        if (profile != null && profile.getExtLdapDirId() != null) {
            // A profile tied to an external LDAP directory stops both create and update before any
            // lookup or write.
            throw new PortalException("Cannot create/update addressbook entry: User is LDAP user");
        }
        
        // At least one of the signer's SecSignId, the profile's SecSignId or the signer's email
        // must exist, otherwise buildLookupEntry would have no identifier to match on.
        if (!hasEmailOrSecSignId(signer, profile)) {
            throw new PortalException("Could not create/update addressbook entry: No emailaddress or secsignid provided");
        }
        
        // Email needs to be in the right format, in case we need to fall back to it
        //
        if (isNotEmpty(signer.getEmailAddress()) && !EmailValidator.isValid(signer.getEmailAddress())) {
            // An email is checked only when present, so a signer with a SecSignId and no email
            // passes.
            throw new PortalException("Did not create/ update an addressbook entry: Given email address is in invalid format: " + signer.getEmailAddress());
        }
        
    }

    /**
     * Copies nine signer fields plus the addressbook id and never sets an entry id, so the result
     * is either a new row for save or the value set for updateMatching.
     */
    private final ContactDirEntry toContactDirEntry(@NotNull SignerDetails signer, @NotNull Long addressbookId) {
        requireNonNull(signer);
        requireNonNull(addressbookId);
        
        ContactDirEntry ret = new ContactDirEntry();
        ret.setContactDirectoryId(addressbookId);

        ret.setSecSignId(signer.getSecSignId());
        ret.setUserIdId(signer.getUserIdId());
        ret.setTitle(signer.getTitle());
        ret.setFirstName(signer.getFirstName());
        ret.setLastName(signer.getLastName());
        ret.setEmailAddress(signer.getEmailAddress());
        ret.setDepartment(signer.getDepartment());
        ret.setCompanyName(signer.getCompanyName());
        ret.setMobilePhoneNr(signer.getMobilePhoneNr());
        
        return ret;
    }
    
    /**
     * The inverse of toContactDirEntry: the entry's fields in the signer's fields of the same names.
     */
    private static SignerDetails toSignerDetails(@NotNull ContactDirEntry entry) {
        // Entry id and directory id are not carried over, so copyEntry treats each source entry as
        // a fresh signer for the target addressbook.
        SignerDetails ret = new SignerDetails();
        ret.setSecSignId(entry.getSecSignId());
        ret.setUserIdId(entry.getUserIdId());
        ret.setTitle(entry.getTitle());
        ret.setFirstName(entry.getFirstName());
        ret.setLastName(entry.getLastName());
        ret.setEmailAddress(entry.getEmailAddress());
        ret.setDepartment(entry.getDepartment());
        ret.setCompanyName(entry.getCompanyName());
        ret.setMobilePhoneNr(entry.getMobilePhoneNr());
        return ret;
    }

    /**
     * True as soon as any one of the three identifiers is present; the profile's SecSignId counts
     * even if the signer has none.
     */
    private static boolean hasEmailOrSecSignId(@NotNull SignerDetails signer, @Nullable IdProfile profile) {
        return (isNotEmpty(signer.getSecSignId()) ||  (profile != null && profile.getSecSignId() != null) ||isNotEmpty(signer.getEmailAddress()));
    }
    
    
    /**
     * Only fills data where it is empty
     */
    private final SignerDetails fillContactFromProfile(@NotNull Long orgId, @Nullable  IdProfile profile, @NotNull SignerDetails signer) {
        // Mutates and returns the same signer. A null profile leaves it unchanged. The profile's
        // userIdId and SecSignId always overwrite the signer's when present. Other fields are
        // copied only when the signer's field is empty and the profile's matching public flag is
        // true. Example: an empty first name with profile first name "Ann" and FirstNamePublic
        // true becomes "Ann"; with the flag false it stays empty. The mobile phone is never
        // filled.
        requireNonNull(orgId);
        requireNonNull(signer);
        
        if (profile == null) {
            return signer;
        }
        
        if (profile.getUserIdId() != null) {
            signer.setUserIdId(profile.getUserIdId());
        }

        if (profile.getSecSignId() != null) {            
            // We set this always. There is nothing to override here (this is lookup data)
            //
            signer.setSecSignId(profile.getSecSignId().getSecSignId());
        }
        // Non-public profile data never reaches the entry; a signer email the caller gave is never
        // replaced.
        if (isEmpty(signer.getEmailAddress())  && BeanMapper.isTrue(profile.getEmailAddressPublic()) ) {
            signer.setEmailAddress(profile.getEmailAddress());
        }
        if (isEmpty(signer.getTitle()) && BeanMapper.isTrue(profile.getTitlePublic())) {
            signer.setTitle(profile.getTitle());
        }
        if (isEmpty(signer.getFirstName()) && BeanMapper.isTrue(profile.getFirstNamePublic())) {
            signer.setFirstName(profile.getFirstName());
        }
        if (isEmpty(signer.getLastName()) && BeanMapper.isTrue(profile.getLastNamePublic())) {
            signer.setLastName(profile.getLastName());
        }
        if (isEmpty(signer.getDepartment()) && BeanMapper.isTrue(profile.getDepartmentPublic())) {
            signer.setDepartment(profile.getDepartment());
        }
        if (isEmpty(signer.getCompanyName()) && BeanMapper.isTrue(profile.getCompanyNamePublic())) {
            signer.setCompanyName(profile.getCompanyName());
        }
        return signer;   
    }

    /**
     * Returns a profile for the given signer. The id of the signer will be set to the server's userId - if a profile exists.
     */
    @Nullable
    public IdProfile getIdProfileForEntry(@NotNull Long orgId, @NotNull SignerDetails signer) {
        // Public, and it mutates the signer: a found SecSignID replaces the signer's SecSignId,
        // and a found profile sets its userIdId. Both add paths rely on these changes when they
        // build the lookup example.
        requireNonNull(orgId, "Cannot getIdProfileForEntry: orgId is null");
        requireNonNull(signer, "Cannot getIdProfileForEntry: contact is null");

        IdProfile ret = null;
        
        // The username tried for the lookup is the first non-empty value of the SecSign ID, the name, then
        // the e-mail address.
        String userName = signer.getSecSignId();
        // Falls back to the name only when the SecSignId is empty, and to the email only when both
        // are empty.
        if (isEmpty(userName)) {
            userName = signer.getName();
        }
        if (isEmpty(userName)) {
            userName = signer.getEmailAddress();
        }
        
        try {
            SecSignID lookupId = secSignIdService.findSecSignIdByUsername(userName, orgId, false);
            if (lookupId != null) {
                // The signer's SecSignId is replaced by the stored ID, so later matching uses the
                // stored value, not what the caller typed.
                signer.setSecSignId(lookupId.getSecSignId());
                ret = idProfileService.getProfileForSecSignId(lookupId);
            }
        }
        catch (PortalException e) {
            // Lookup failed, fall back to the email address below.
            //
        }
        
        // The email lookup runs only when the username step produced no profile, including when
        // that step threw a PortalException that was swallowed above.
        if (ret == null && isNotEmpty(signer.getEmailAddress())) {
            ret = idProfileService.getProfileForEmail(signer.getEmailAddress(), orgId);
        }
        
        if (ret != null) {
            // Ties the entry to the profile's user, whichever of the two lookups found it.
            signer.setUserIdId(ret.getUserIdId());
        }
        
        return ret;
    }

    /**
     * This provides all Search scopes available to the current user accross his tenant.
     */
     @NotNull
     public List<SearchScope> getSearchScopes(@NotNull Long orgId, Long userId, @Nullable WorkflowConf workflowConf) throws PortalException {
        // A null workflow configuration gives an empty list. Otherwise scopes are added in the
        // order tenant, contingent, addressbook, and each is included only when the configuration
        // enables it.
        requireNonNull(orgId, "Cannot getSearchScopes: orgId is null");
        requireNonNull(userId, "Cannot getSearchScopes: userIdId is null");
        
        // The user setting can remove the addressbook scope but never add it.
        Boolean userWantsAbooks = userSettingsService.getBooleanSetting(BooleanUserSettings.BooleanSettingKey.suggest_contacts_from_contact_directories, userId, TRUE);
         
        List<SearchScope> ret = new ArrayList<>();
        if (workflowConf != null) {
            if (workflowConf.isTenantScopeEnabled()) {
                ret.add(TENANT);
            }
            if (workflowConf.isContingentScopeEnabled()) {
                ret.add(CONTINGENT);
            }
            if (workflowConf.isAddressbookScopeEnabled()) {
                ret.add(ADDRESSBOOK);
            }
        }
        
        // Example: a configuration enabling all three scopes with the setting false gives [TENANT,
        // CONTINGENT].
        if (!userWantsAbooks) {
            ret.removeIf(candidate -> candidate == ADDRESSBOOK);
        }
        
        return ret;
     }

    /**
     * Ensures that a receiver gets collected in the users default ContactDirectory
     *
     * @param userId The userId of the sender
     * @throws PortalException
     */
    public void ensureContactCollectedInDefaultAddressbook(@NotNull SignerDetails sd, @NotNull Long userId, @NotNull Long orgId,
      @NotNull String userLanguage) throws PortalException {
        // The default directory is found or created first, and the signer is then added through
        // addEntryToAddressbook. Permission refusals and ambiguous matches there are therefore
        // only logged.
        requireNonNull(sd, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: contact is null");
        requireNonNull(userId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: userIdId is null");
        requireNonNull(orgId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: orgId is null");
        requireNonNull(userLanguage, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: language is null");
        
        ContactDirectory defaultDir;
        try {
            defaultDir = ensureDefaultContactDirectoryExists(orgId, userId, userLanguage);
        }
        catch (CrudException e) {
            // Only repository failures are wrapped here; a PortalException for several default
            // directories passes through unchanged.
            throw new PortalException("Error while collecting contact for userIdId " + userId + " Reason: " + e.getLocalizedMessage(), e);
        }
        addEntryToAddressbook(orgId, userId, defaultDir.getId(), sd);
    }
    
    private final ContactDirectory ensureDefaultContactDirectoryExists(@NotNull Long orgId, @NotNull Long userId, @NotNull String userLanguage) throws CrudException, PortalException {
        // Looks up directories by example with the default flag, organization and owner. More than
        // one is treated as an error, exactly one is reused, and none leads to creating one.
        requireNonNull(userId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: userIdId is null");
        requireNonNull(orgId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: orgId is null");
        requireNonNull(userLanguage, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: language is null");

        ContactDirectory template = new ContactDirectory();
        template.setIsDefault(TRUE);
        template.setOrgId(orgId);
        template.setOwnerId(userId);

        List<ContactDirectory> defaultDirs = contactDirectoryDao.findByExample(template);
        
        // Sanity check
        //
        if (defaultDirs.size() > 1) {
             throw new PortalException("Found multiple default contact directories for orgId " + orgId + " ; userIdId " + userId);
        }
        // If found, then we are done 
        //
        if (defaultDirs.size() == 1) {
            return defaultDirs.get(0);
        }
        // Will create a new one
        //
        return createDefaultContactDirectory(orgId, userId, userLanguage);
    }
    
    private final ContactDirectory createDefaultContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull String userLanguage) throws CrudException {
        requireNonNull(orgId, "ContactDirectoryService: Cannot createDefaultContactDirectory: orgId is null");
        requireNonNull(userId, "ContactDirectoryService: Cannot createDefaultContactDirectory: userIdId is null");
        requireNonNull(userLanguage, "ContactDirectoryService: Cannot createDefaultContactDirectory: language is null");
        
        // An empty language raises an unchecked IllegalArgumentException, which the caller's
        // CrudException handler does not catch.
        if (isEmpty(userLanguage)) {
            throw new IllegalArgumentException("ContactDirectoryService: Cannot createDefaultContactDirectory: language is empty");
        }
        
        ContactDirectory defaultDir = new ContactDirectory();
        
        defaultDir.setIsDefault(TRUE);
        defaultDir.setOrgId(orgId);
        defaultDir.setOwnerId(userId);
        // The name is the text the organization's message source returns for this key in the
        // user's language.
        defaultDir.setName(textService.getMessageSource(orgId).getMessage("96001012", userLanguage));
        
        contactDirectoryDao.save(defaultDir);
        return defaultDir;
    }
    
    /**
     * Updates an existing ContactDirectoryEntry
     *
     * @param contactDir the ContactDirectoryEntry to update
     */
    public void updateContactDirectoryEntry(ContactEntryRefTO contactDir, Long orgId, Long userId) throws PortalException {
        
        // Permission is checked against the directory the stored entry belongs to, not against any
        // directory id in the transfer object.
        Objects.requireNonNull(contactDir);
        Objects.requireNonNull(contactDir.getId());
        Objects.requireNonNull(orgId);
        Objects.requireNonNull(userId);
        
        try {
            
            ContactDirEntry existingEntry = contactDirEntryDao.findById(contactDir.getId());
            if (existingEntry == null) {
                // A missing id is reported as a PortalException before any permission check.
                throw new PortalException("Could not find contact directory entry with id " + contactDir.getId());
            }
            if (!addressbookPermissions.canModify(orgId, userId, existingEntry.getContactDirectoryId())) {
                throw new PortalException("User " + userId + " is not allowed to update contact directory entry with id " + contactDir.getId());
            }
            
            ContactDirEntry where = new ContactDirEntry();
            where.setId(contactDir.getId());
            
            // The whole transfer object is converted to entity values, and the update targets only
            // the row with the given id.
            ContactDirEntry entry = TransferObject.toBusinessObject(contactDir, new ContactDirEntry());
            contactDirEntryDao.updateMatching(where, entry);
           
        }
        catch (CrudException e) {
            throw new PortalException("Error while updating contact directory entry with id " + contactDir.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Copies a bunch of contact entries specified in the list of contact directory entry ids, to the target contact directory. If the contact already
     * exists in the target, the target entry will be overwritten with the source
     *
     * @throws PortalException
     */
    public void copyEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> contactDirEntryIds, @NotNull Long targetContactDirectoryId)
      throws PortalException {
        requireNonNull(contactDirEntryIds, "ContactDirectoryService: Cannot copyEntry: contactDirEntryIds is null");
        requireNonNull(targetContactDirectoryId, "ContactDirectoryService: Cannot copyEntry: targetContactDirectoryId is null");
        
        // An empty id list returns before any permission check or query.
        if (contactDirEntryIds.isEmpty()) {
            return;
        }
        
        // Modify permission on the target is checked here. Source entries are only copied from
        // directories the user gets from getAddressbooks.
        if (!addressbookPermissions.canModify(orgId, userId, targetContactDirectoryId)) {
            throw new PortalException("User " + userId + " is not allowed to update contact directory entry with id " + targetContactDirectoryId);
        }
        
        List<ContactDirEntry> existingEntries;
        try {
            ContactDirEntry template = new ContactDirEntry();
            // A single IN query loads all requested entries; ids with no stored row simply produce
            // no entry.
            template.addCondition("contactDirEntryId", BaseConfig.IN, contactDirEntryIds);
            existingEntries = contactDirEntryDao.findByExample(template);
        }

        catch (QueryException | CrudException e) {
            throw new PortalException("Cannot copy entry with id " + contactDirEntryIds, e);
        }
        
        final List<Long> readableDirectories = addressbookPermissions.getAddressbooks(orgId, userId)
                .stream()
                .map(ContactDirectoryTO::getId)
                .collect(Collectors.toList());
        // Source entries in directories the user cannot see are skipped with a warning. Example:
        // copying three entries with one unreadable gives two add calls.
        for (ContactDirEntry existing : existingEntries) {
            if (!readableDirectories.contains(existing.getContactDirectoryId())) {
                Log.warn("User is not allowed to read contact directory entry");
                continue;
            }
            // Each copy goes through the full add path, including profile lookup. A match in the
            // target by SecSignId or email updates it, no match creates, and several matches skip
            // it.
            addEntryToAddressbook(orgId, userId, targetContactDirectoryId, toSignerDetails(existing));
        }
    }

    /**
     * Updates an existing ContactDirectorie's Name
     *
     * @param contactDir to update its name
     */
    public void updateContactDirectory(ContactDirectoryTO contactDir, Long orgId, Long userId) throws PortalException {

        // The match example also holds the organization and the caller as owner, so only the
        // caller's own directory with that id matches.
        Objects.requireNonNull(contactDir);
        Objects.requireNonNull(contactDir.getId());
        Objects.requireNonNull(orgId);
        Objects.requireNonNull(userId);

        try {
            ContactDirectory where = new ContactDirectory();
            where.setId(contactDir.getId());
            where.setOrgId(orgId);
            where.setOwnerId(userId);
            ContactDirectory entry = TransferObject.toBusinessObject(contactDir, new ContactDirectory());
            contactDirectoryDao.updateMatching(where, entry);

        }
        catch (CrudException e) {
            throw new PortalException("Error while updating contact directory entry with id " + contactDir.getId()
                    + " Reason: " + e.getLocalizedMessage(), e);
        }
    }
    
    /* Delete entries in directories */

    public void deleteContactDirectoryEntries (@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull List<Long> deletedEntryIds)
      throws PortalException {
        
        // Modify permission on the directory is required; ownership is not.
        if (!addressbookPermissions.canModify(orgId, userId, contactDirectoryId)) {
            throw new PortalException("User " + userId + " is not allowed to delete entries on contact directory " + contactDirectoryId);
        }
        
        try {
            // Group membership of the entries is removed before the entries themselves are
            // deleted.
            contactSearchHelper.deleteEntryInAllGroups(orgId, userId, contactDirectoryId, deletedEntryIds);
            contactDirEntryDao.deleteEntries(orgId, userId, deletedEntryIds);
        }
        catch (CrudException e) {
            throw new PortalException("Error while deleting contact directory entry with id " + deletedEntryIds
                    + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /* CRUD operations on contact directory itself */

    public ContactDirectoryTO createContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull String name) throws PortalException {
        // Null arguments fail with messages built lazily from suppliers. An empty name fails with
        // a PortalException before anything is saved.
        requireNonNull(orgId, () -> "ContactDirectoryService: Cannot createContactDirectory: orgId is null");
        requireNonNull(userId, () -> "ContactDirectoryService: Cannot createContactDirectory: userIdId is null");
        requireNonNull(name, () -> "ContactDirectoryService: Cannot createContactDirectory: name is null");

        if (StringUtils.isEmpty(name)) {
            throw new PortalException("ContactDirectoryService:Error while creating contact directory for userIdId " + userId
                    + ": name Cannot be empty");
        }
        
        ContactDirectory dir = new ContactDirectory();
        dir.setOrgId(orgId);
        dir.setOwnerId(userId);
        dir.setName(name);
        // New directories are never default, so ensureDefaultContactDirectoryExists never finds
        // them.
        dir.setIsDefault(FALSE);
        
        try {
            contactDirectoryDao.save(dir);
            // The transfer object is built from the saved entity, after the save.
            return TransferObject.fromBusinessObject(dir, new ContactDirectoryTO());
        }
        catch (CrudException e) {
            throw new PortalException("ContactDirectoryService:Error while creating contact directory for userIdId " + userId, e);
        }

    }

    /**
     * Deletes a contact directory together with its entries and groups. In order to delete a contact directory, the given user needs to be its owner.
     *
     * @throws PortalException
     */
    public void deleteContactDirectory(Long contactDirectoryId, Long orgId, Long userId) throws PortalException {
        Objects.requireNonNull(contactDirectoryId,  "ContactDirectoryService: deleteContactDirectory contactDirectoryId Cannot be null");
        Objects.requireNonNull(orgId,  "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
        Objects.requireNonNull(userId,  "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");

        ContactDirectory entity;
        try {
            // Loads the directory only to compare its owner with the caller.
            entity = contactDirectoryDao.findById(contactDirectoryId);
        }
        catch (CrudException e) {
            throw new PortalException("ContactDirectoryService: Error while checking if userIdId " + userId
                    + " is owner of contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
        }
        
        // User can only delete directories he owns
        //
        if (!entity.getOwnerId().equals(userId)) {
            throw new PortalException("User " + userId + " is not allowed to delete contact directory "
                    + contactDirectoryId + " - Only the owner is allowed to delete the directory!");
        }
           
        // Order is groups, then permissions, then entries and the directory row through
        // removeDirectoryData.
        contactSearchHelper.deleteAllGroupsOfContactDirectory(orgId, userId, contactDirectoryId);
        addressbookPermissions.removePermissions(orgId, userId, contactDirectoryId);
        removeDirectoryData(orgId, userId, contactDirectoryId);
    }

    /**
     * Delete all contact directories for organization and owner.
     *
     * @param userId The owner
     */
    public void deleteAllContactDirectories(@NotNull Long orgId, @NotNull Long userId) throws PortalException, CrudException {
        // Unlike the other public methods, this also lets a CrudException escape unwrapped.
        requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
        requireNonNull(userId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");

        // Removes the user's permissions using only the user id, before any directory data is
        // touched.
        addressbookPermissions.removeUserPermissions(userId);

        ContactDirectory where = new ContactDirectory();
        where.setOrgId(orgId);
        where.setOwnerId(userId);
        
        List<ContactDirectory> ownedDirectories = contactDirectoryDao.findByExample(where);
        // Groups are deleted per owned directory before the entries and directories go.
        for (ContactDirectory next : ownedDirectories) {
            contactSearchHelper.deleteAllGroupsOfContactDirectory(orgId, userId, next.getRecordId());
        }
        
        // Deletes all of this user's entries in the organization in one call, not per directory.
        contactDirEntryDao.deleteAllForUser(orgId, userId);

        ContactDirectory allDeletion = new ContactDirectory();
        allDeletion.setOrgId(orgId);
        allDeletion.setOwnerId(userId);
        
        // One delete by example removes every directory the user owns in the organization,
        // including the default one.
        contactDirectoryDao.delete(allDeletion);
    }
    
    private final void removeDirectoryData(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws PortalException {
        // Entries are deleted before the directory row. Both counts are only logged and not
        // returned.
        requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectories orgId Cannot be null");
        requireNonNull(userId, "ContactDirectoryService: deleteContactDirectories userIdId Cannot be null");
        

            try 
             {
                long deletedEntries = contactDirEntryDao.deleteAllForUserInDirectory(orgId, userId, contactDirectoryId);
                Log.info("Removed " + deletedEntries + " entries from ContactDirEntry table for userIdId '" + userId + '\'');

                ContactDirectory where = new ContactDirectory();
                where.setId(contactDirectoryId);
                where.setOrgId(orgId);
                where.setOwnerId(userId);

                // The owner and organization in the example mean only the caller's own directory
                // row can match.
                long deletedDirs = contactDirectoryDao.deleteMatching(where);
                Log.info("Removed " + deletedDirs + " entries from ContactDirectory table for userIdId '" + userId + '\'');
            
            }
            catch (CrudException e) {
                throw new PortalException("Error while deleting contact directory with id " + contactDirectoryId + " Reason: " + e.getLocalizedMessage(), e);
            }
        
    }

}
