/*
 * Gathers users, external signers and groups for signer searches from the address book, the
 * AllSecSignIDUse, ExternalUser, UserGroup and ExtUserGroup tables, contact directory groups, LDAP
 * and Azure AD, turning each hit into a property map tagged with type and typeid. Results go into
 * insertion-ordered maps keyed by SecSign ID, e-mail address or group name. When the org restricts
 * visibility and p2 is non-null, only entries the visibility service accepts are added. The map
 * builders fix the typeids (1 user, 1001 extuser, 2 group, 1000 extgroup, 3 external e-mail, 9
 * contact directory group) that SignerComparator reads when buildUserEntry orders merged results.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserSearchService2 implements UserSearchService
{
    @Inject
    private ApplicationSession session;

    /**
     * The request's connection is handed to every DAO and directory call here; this class neither
     * opens nor closes it.
     */
    @Inject
    private Connection connection;

    /**
     * Checks the LDAP connector's usage flags in exportUsers.
     */
    @Inject
    private PermissionChecker typeChecker;

    /**
     * Supplies the org's contingent flag, which switches on contingent filtering in
     * searchUsersWithGroups.
     */
    @Inject
    private UserConfigService2 tenantChecker;

    /**
     * Source of address book users and of external signers.
     */
    @Inject
    private ContactEntrySearchService addressBookService;

    /**
     * Resolves address book SecSign IDs to identities; a failed lookup drops just that entry.
     */
    @Inject
    private SecSignIdService2 secSignIdService;

    /**
     * Both accessors read the session on every call rather than caching, so each query uses the
     * requesting user and org.
     */
    private final Long getUserId()
    {
        return this.session.getUserIdId();
    }

    private final Long getOrgId()
    {
        return this.session.getOrgId();
    }

    /**
     * Collects users for the given scopes: ADDRESSBOOK adds address book entries that carry a
     * SecSign ID, and TENANT or CONTINGENT adds users found in AllSecSignIDUse. Address book hits
     * are stored first, so on a shared SecSign ID their values take precedence in the merges
     * below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Map<String, Object>> searchUsersWithGroups(String p1, Integer p2, String p3, List<SearchScope> p4) throws ConfigException, PortalException
    {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        try
        {
            if (p4.contains(SearchScope.ADDRESSBOOK))
            {
                List<AddressBookEntry2> entries = this.addressBookService.searchForUserEntries(getOrgId(), getUserId(),  p1, p3, true);

                for (AddressBookEntry2 entry : entries)
                {
                    if (entry.getSecSignId() != null)
                    {
                        try
                        {
                            // The map key comes from the resolved identity, not from the entry
                            // text, so several entries for one identity merge into one map. A
                            // lookup that throws is only logged at debug level, and that entry is
                            // skipped.
                            SecSignID identity = secSignIdService.findSecSignIdByUsername(entry.getSecSignId(), getOrgId(), true);
                            // Filtering applies only when the org enables visibility restriction
                            // and p2 is non-null; otherwise every resolved entry is added.
                            if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                            {
                                if (ServiceLocator.getInstance().getVisibilityService().isUserVisible(p2, identity.getSecSignId(), getOrgId()))
                                {
                                    Map<String, Object> entryProperties = addressBookEntryMap(entry);
                                    // On a duplicate key the new map absorbs the stored one, so
                                    // stored values win for shared keys and only keys new to this
                                    // hit are added. The key keeps its first position in the
                                    // LinkedHashMap. For example, stored {firstname=Ann} merged
                                    // with {firstname=Anna, department=IT} gives {firstname=Ann,
                                    // department=IT}.
                                    result.merge(identity.getSecSignId(), entryProperties, (existingProperties, updatedProperties) -> {
                                        updatedProperties.putAll(existingProperties);
                                        return updatedProperties;
                                    });
                                    Log.debug("Found matching user in address book '" + identity.getSecSignId() + "', '" + entry.getFirstName() + "', '" + entry.getLastName() + "', '" + entry.getEmailAddress() + "' in SecPKI's database.");
                                }
                            }
                            else
                            {
                                Map<String, Object> newEntry = addressBookEntryMap(entry);
                                result.merge(identity.getSecSignId(), newEntry, (existingProperties, updatedProperties) -> {
                                    updatedProperties.putAll(existingProperties);
                                    return updatedProperties;
                                });
                                Log.debug("Found matching user in address book '" + identity.getSecSignId() + "', '" + entry.getFirstName() + "', '" + entry.getLastName() + "', '" + entry.getEmailAddress() + "' in SecPKI's database.");
                            }
                        }
                        catch (Exception e)
                        {
                            Log.debug("Could not find a secSignID for " + entry.getSecSignId() + ". Will skip this address book entry.");
                        }
                    }
                }
            }

            if (p4.contains(SearchScope.TENANT) || p4.contains(SearchScope.CONTINGENT))
            {
                // One query serves both TENANT and CONTINGENT; CONTINGENT alone narrows its result
                // below.
                AllSecSignIDUseDao factory = DaoFactory.getDao(AllSecSignIDUseDao.class);

                List<AllSecSignIDUse> items = factory.search(p1, true, FULL_SEARCH_FIELDS, p3, true, 150L, getOrgId(), this.connection);

                // Narrowing runs only with CONTINGENT but not TENANT, for a tenant org whose
                // contingent flag is set, and only when the query found anything. In every other
                // case the full query result is kept.
                if (p4.contains(SearchScope.CONTINGENT) && !p4.contains(SearchScope.TENANT))
                {
                    if (OrgHierarchy.isTenant(getOrgId(), this.connection))
                    {
                        if (this.tenantChecker.isUserContingentFlagSet(getOrgId()))
                        {
                            if (!items.isEmpty())
                            {
                                List<Long> userIds = DaoFactory.getDao(UsrCntngntAssignDao.class).getUserIdsByContingentId(getUserId(), this.connection);

                                // A null or empty id list becomes an empty set, which filters out
                                // every user.
                                if (CollectionUtils.isEmpty((Collection)userIds))
                                {
                                    userIds = new ArrayList<>();
                                }

                                // A HashSet keeps each membership test during filtering constant
                                // time.
                                final Set<Long> userIdsSet = new HashSet<>(userIds);
                                items = items.stream().filter(user -> userIdsSet.contains(user.getUserIdId())).collect(Collectors.toList());
                            }
                        }
                    }
                }

                // One profile is loaded per listed user, so each hit costs an extra query on the
                // shared connection.
                ProfileFactory profileFactory = DaoFactory.getDao(ProfileFactory.class);

                for (AllSecSignIDUse item2 : items)
                {
                    if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                    {
                        if (ServiceLocator.getInstance().getVisibilityService().isUserVisible(p2, item2.getUserName(), getOrgId()))
                        {
                            // Database hits are always local users (typeid 1), with the common
                            // name built from first and last name joined by a space.
                            boolean isExtUser = false;
                            String secSignID = item2.getUserName();
                            IdProfile profile = profileFactory.loadProfile(item2.getUserIdId(), this.connection);
                            String commonName = profile.getFirstName() + ' ' + profile.getLastName();
                            Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);
                            result.merge(item2.getUserName(), entry, (existingProperties, updatedProperties) -> {
                                updatedProperties.putAll(existingProperties);
                                return updatedProperties;
                            });
                            Log.debug("Found matching user '" + secSignID + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + item2.getEmailAddress() + "' in SecPKI's database.");
                        }
                    }
                    else
                    {
                        boolean isExtUser = false;
                        String secSignID = item2.getUserName();
                        IdProfile profile = profileFactory.loadProfile(item2.getUserIdId(), this.connection);
                        String commonName = profile.getFirstName() + ' ' + profile.getLastName();
                        Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);
                        result.merge(item2.getUserName(), entry, (existingProperties, updatedProperties) -> {
                            updatedProperties.putAll(existingProperties);
                            return updatedProperties;
                        });
                        Log.debug("Found matching user '" + secSignID + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + item2.getEmailAddress() + "' in SecPKI's database.");
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigException("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
        }

        return (result);
    }

    /**
     * Returns groups: local UserGroup rows whose name contains p1, typed group (2), plus contact
     * directory groups when searchScopes contains ADDRESSBOOK. Only the UserGroup part can throw;
     * the contact directory part degrades to nothing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Map<String, Object>> exportUsersWithGroups(String p1, Integer p2, String p3, List<SearchScope> searchScopes) throws ConfigException
    {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        try
        {
            String searchString = p1.toLowerCase();
            UserGroup usergroup = new UserGroup();
            usergroup.setColumnFunction("name", BaseConfig.LOWER);
            // LOWER on the column plus the lower-cased term wrapped in % makes this a
            // case-insensitive substring match; for example, p1 "Sales" matches "presales-team".
            usergroup.addCondition("name", BaseConfig.LIKE, ('%' + searchString + '%'));
            usergroup.setTableName("UserGroup");
            usergroup.setOrgId(getOrgId());

            // p3 names the column for ascending order; a null or empty p3 leaves the order to the
            // DAO.
            if (!StringUtils.isEmpty(p3))
            {
                usergroup.setOrderBy(p3 + " ASC");
            }

            List<UserGroup> items = DaoFactory.getDao(UserGroupDao2.class).find(usergroup, this.connection);

            for (UserGroup item : items)
            {
                if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                {
                    if (ServiceLocator.getInstance().getVisibilityService().isGroupVisible(p2, item.getName(), getOrgId()))
                    {
                        Map<String, Object> entry = groupEntryMap(false, item.getName());
                        result.put(item.getName(), entry);
                    }
                }
                else
                {
                    Map<String, Object> entry = groupEntryMap(false, item.getName());
                    result.put(item.getName(), entry);
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigException("Cannot search for local usergroups in database table UserGroup", e);
        }

        if (searchScopes.contains(SearchScope.ADDRESSBOOK))
        {
            // Contact directory groups are added after the local groups and replace any entry with
            // the same key; their keys carry a ____id suffix.
            result.putAll(searchContactDirGroups(p1, p3));
        }

        return (result);
    }

    /**
     * A PortalException from the group service is logged and yields an empty map, so callers still
     * return whatever else they found.
     */
    private final Map<String, Map<String, Object>> searchContactDirGroups(String p1, String p3)
    {
        List<ContactDirGroup2> groups;
        try
        {
            groups = ServiceLocator.getInstance().getContactDirGroupService().searchGroups(getOrgId(), getUserId(), p1, p3, true);
        }
        catch (PortalException exception)
        {
            Log.error(exception.getMessage());
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        for (ContactDirGroup2 group : groups)
        {
            Map<String, Object> groupProperties = contactDirGroupEntryMap(group);
            // Appending ____ and the id keeps equally named groups apart; for example, a group
            // named Board with id 7 is keyed Board____7.
            String key = group.getName() + "____" + group.getId();
            result.put(key, groupProperties);
        }

        return (result);
    }

    /**
     * Returns groups: first directory groups from LDAP and Azure AD, typed extgroup (1000), then
     * ExtUserGroup rows, typed group (2). Each source has its own try block, so a failure in one
     * is logged and the other still contributes. An ExtUserGroup with the same name as a directory
     * group replaces it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Map<String, Object>> searchUsers(String p1, Integer p2, String p3)
    {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        // directory groups (LDAP, Azure AD)
        try
        {
            GroupDirectoryFactory factory = GroupDirectoryFactory.create(this.session, getOrgId());
            // One GroupDirectory queries both directory types in a single searchGroups call.
            GroupDirectory directory = factory.addDirectory(DirectoryType.LDAP, 14).addDirectory(DirectoryType.AZUREAD);
            List<DirectoryGroup> items = directory.searchGroups(p1, this.connection, false);

            for (DirectoryGroup item : items)
            {
                Map<String, Object> entry = groupEntryMap(true, item.getName());

                if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                {
                    if (ServiceLocator.getInstance().getVisibilityService().isGroupVisible(p2, item.getName(), getOrgId()))
                    {
                        result.put(item.getName(), entry);
                    }
                }
                else
                {
                    result.put(item.getName(), entry);
                }
            }
        }
        catch (Exception e)
        {
            Log.logException(e);
        }

        // external user groups from the database
        try
        {
            // Uses the same case-insensitive substring match and optional ordering as the
            // UserGroup query in exportUsersWithGroups.
            String searchString = p1.toLowerCase();
            ExtUserGroup usergroup = new ExtUserGroup();
            usergroup.setColumnFunction("name", BaseConfig.LOWER);
            usergroup.addCondition("name", BaseConfig.LIKE, ('%' + searchString + '%'));
            usergroup.setTableName("ExtUserGroup");
            usergroup.setOrgId(getOrgId());

            if (!StringUtils.isEmpty(p3))
            {
                usergroup.setOrderBy(p3 + " ASC");
            }

            List<ExtUserGroup> items = DaoFactory.getDao(ExtUserGroupDao.class).find(usergroup, this.connection);

            for (ExtUserGroup item : items)
            {
                if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                {
                    if (ServiceLocator.getInstance().getVisibilityService().isGroupVisible(p2, item.getName(), getOrgId()))
                    {
                        Map<String, Object> entry = groupEntryMap(false, item.getName());
                        result.put(item.getName(), entry);
                    }
                }
                else
                {
                    Map<String, Object> entry = groupEntryMap(false, item.getName());
                    result.put(item.getName(), entry);
                }
            }
        }
        catch (Exception e)
        {
            Log.logException(e);
        }

        return (result);
    }

    /**
     * Looks up users in the session's directory. An Azure session searches e-mail addresses
     * through the Graph client, and any other non-null session searches its LDAP directory; a null
     * session yields an empty map. Errors are logged, and whatever was collected so far is
     * returned.
     */
    @Override
    public Map<String, Map<String, Object>> exportUsers(String p1, Integer p2, String p3)
    {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        if (this.session instanceof AzureSession)
        {
            // Azure
            try
            {
                AzureGraphClient api = ((AzureSession)this.session).getGraphClient();

                Log.info("Looking for e-mail addresses of users starting with '" + p1 + "' in Azure.");
                String[] emailAddresses = api.findEmailAddressesStartingWith(p1);
                Log.info("E-mail addresses of users starting with '" + p1 + "': " + Arrays.asList(emailAddresses));

                if (emailAddresses != null)
                {
                    for (String emailAddress : emailAddresses)
                    {
                        if (!StringUtils.isEmpty(emailAddress))
                        {
                            // Addresses are deduplicated case-insensitively because the key is
                            // lower-cased. Of Ann.Lee and ann.lee only the first is kept, and its
                            // username keeps the original case.
                            if (!result.containsKey(emailAddress.toLowerCase()))
                            {
                                if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                                {
                                    if (ServiceLocator.getInstance().getVisibilityService().isUserVisible(p2, emailAddress.toLowerCase(), getOrgId()))
                                    {
                                        // Azure hits carry only the e-mail address: the common
                                        // name stays null and the profile holds nothing else.
                                        boolean isExtUser = true;
                                        String secSignID = emailAddress;
                                        String commonName = null;
                                        IdProfile profile = new IdProfile();
                                        profile.setEmailAddress(emailAddress);
                                        Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);
                                        result.put(emailAddress.toLowerCase(), entry);
                                    }
                                }
                                else
                                {
                                    boolean isExtUser = true;
                                    String secSignID = emailAddress;
                                    String commonName = null;
                                    IdProfile profile = new IdProfile();
                                    profile.setEmailAddress(emailAddress);
                                    Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);
                                    result.put(emailAddress.toLowerCase(), entry);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.logException(e);
            }
        }
        else // LDAP
        if (this.session != null)
        {
            try
            {
                ExtLdapDir ldapDir = this.session.getLdapDir();

                // A session without an LDAP directory gives no results but is not treated as an
                // error.
                if (null == ldapDir)
                {
                    Log.debug("This session has no LDAP connection. Hence, cannot look up users at an LDAP server.");
                }
                else
                {
                    boolean ldapEnabled = true;

                    LdapUserSearch search = null;

                    try
                    {
                        LdapConnectorDao dao = DaoFactory.getDao(LdapConnectorDao.class);
                        search = dao.findConnector(ldapDir.getLdapConnectorId(), getOrgId(), true, this.connection);
                        // The connector must allow usage flag 14 or 3. If the connector lookup
                        // fails, the search is disabled instead of failing the call.
                        ldapEnabled = this.typeChecker.checkPermission(search.getUsageFlags(), 14) || this.typeChecker.checkPermission(search.getUsageFlags(), 3);
                    }
                    catch (Exception e)
                    {
                        ldapEnabled = false;
                        Log.logException(e, "Could not get LDAP connectors to look up a user starting with '" + p1 + "'");
                    }

                    if (ldapEnabled && (null != search))
                    {
                        Log.info("Looking for users whose username, first name, last name or e-mail address starts with '" + p1 + "' at the LDAP server at " + search.getServerUrl());

                        String userAttributeName = ldapDir.getUserAttributeName();

                        // Without a configured user attribute, the SecSign ID is read from
                        // sAMAccountName.
                        if (StringUtils.isEmpty(userAttributeName))
                        {
                            userAttributeName = "sAMAccountName";
                        }

                        List<LdapUserEntry> ldapUserEntries = new ArrayList<>();

                        boolean exportOperation = true;
                        // Option 14 holds ;-separated custom filter names. Each filter is searched
                        // in turn and all hits are concatenated, so a user matched by two filters
                        // is processed twice and its later map overwrites the earlier one. Without
                        // the option, the plain search runs once.
                        String customLdapOption = ldapDir.getOption(14);

                        if (StringUtils.isNotEmpty(customLdapOption))
                        {
                            String [] customLdapFilterNames = customLdapOption.split(";");

                            for (String customLdapFilterName : customLdapFilterNames)
                            {
                                ldapUserEntries.addAll(search.searchUsersWithFilter(p1, customLdapFilterName, exportOperation, false));
                            }
                        }
                        else
                        {
                            ldapUserEntries.addAll(search.searchUsers(p1, exportOperation, false));
                        }

                        for (LdapUserEntry ldapUserEntrie : ldapUserEntries)
                        {
                            boolean isExtUser = true;
                            IdProfile profile = ldapUserEntrie.getProfile();

                            Map<String, List<Object>> userEntry = ldapUserEntrie.getAttributes();

                            // If the first attribute value is null, toLowerCase below throws and
                            // the outer catch ends the loop, keeping the entries added so far.
                            String secSignID = LdapUserSearch.firstValue(userEntry.get(userAttributeName), userAttributeName);

                            if (ServiceLocator.getInstance().getOrgSettingsService().isVisibilityRestrictionEnabled(getOrgId()) && (p2 != null))
                            {
                                if (ServiceLocator.getInstance().getVisibilityService().isUserVisible(p2, secSignID, getOrgId()))
                                {
                                    String commonName = LdapUserSearch.firstValue(userEntry.get("cn"), "cn");
                                    Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);

                                    // replace an entry stored under the lower-case name for the same AD object
                                    Map<String, Object> existingEntry = result.get(secSignID.toLowerCase());

                                    // For example, an earlier entry keyed jdoe with the same
                                    // adobjectguid as a new JDoe entry is removed, so the object
                                    // appears once, under JDoe. With a different GUID, both keys
                                    // stay.
                                    if (existingEntry != null && BeanMapper.isEqual(existingEntry.get("adobjectguid"), profile.getAdObjectGUID()))
                                    {
                                        result.remove(secSignID.toLowerCase());
                                    }

                                    result.put(secSignID, entry);

                                    Log.info("Found matching user '" + secSignID + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "' at the LDAP server.");
                                }
                            }
                            else
                            {
                                String commonName = LdapUserSearch.firstValue(userEntry.get("cn"), "cn");
                                Map<String, Object> entry = buildUserProfile(isExtUser, secSignID, commonName, profile);

                                // replace an entry stored under the lower-case name for the same AD object
                                Map<String, Object> existingEntry = result.get(secSignID.toLowerCase());

                                if (existingEntry != null && BeanMapper.isEqual(existingEntry.get("adobjectguid"), profile.getAdObjectGUID()))
                                {
                                    result.remove(secSignID.toLowerCase());
                                }

                                result.put(secSignID, entry);

                                Log.info("Found matching user '" + secSignID + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "' at the LDAP server.");
                            }
                        }
                    }
                    else
                    {
                        Log.debug("This session's LDAP server is not configured to look up users.");
                    }
                }
            }
            catch (Exception e)
            {
                Log.logException(e);
            }
        }

        return (result);
    }

    /**
     * Collects external e-mail signers, from the address book for ADDRESSBOOK and from
     * ExternalUser for TENANT or CONTINGENT, keyed by e-mail address. Address book entries are
     * listed first, so on a shared address their values win over database values in the merge.
     */
    @Override
    public Map<String, Map<String, Object>> searchExternalSigners(String p1, String p3, List<SearchScope> p5) throws ConfigException
    {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        try
        {
            List<AddressBookEntry2> entries = new ArrayList<>();
            if (p5.contains(SearchScope.ADDRESSBOOK))
            {
                entries.addAll(this.addressBookService.searchForExternalEntries(getOrgId(), getUserId(), p1, p3, true));
            }

            if (p5.contains(SearchScope.TENANT) || p5.contains(SearchScope.CONTINGENT))
            {
                ExternalUserDao factory = DaoFactory.getDao(ExternalUserDao.class);
                List<ExternalUser> dbEntries = factory.search(p1, EXPORT_FIELDS, p3, true, 150L, getOrgId(), this.connection);
                for (ExternalUser dbEntry : dbEntries)
                {
                    // Database rows are converted to AddressBookEntry2 so that both sources go
                    // through the same map builder.
                    AddressBookEntry2 xfm = (AddressBookEntry2) TransferObject.fromBusinessObject(dbEntry, new AddressBookEntry2());
                    entries.add(xfm);
                }
            }

            for (AddressBookEntry2 item : entries)
            {
                Map<String, Object> entry = externalEmailEntryMap(item);
                result.merge(item.getEmailAddress(), entry, (existingProperties, updatedProperties) -> {
                    updatedProperties.putAll(existingProperties);
                    return updatedProperties;
                });

                Log.debug("Found matching external signer '" + item.getEmailAddress() + "', '" + item.getFirstName() + "', '" + item.getLastName() + "', '" + item.getEmailAddress() + "' in SecPKI's database.");
            }
        }
        catch (Exception e)
        {
            throw new ConfigException("Cannot search for external user in database", e);
        }

        return (result);
    }

    /**
     * Orders the signer maps with SignerComparator for the search string, then keys each map by
     * name, else username, else secsignid, else emailaddress. A later map with an already used key
     * replaces the value but keeps the earlier position in the LinkedHashMap.
     */
    @Override
    public Map<String, Object> buildUserEntry(String searchstring, Map<String, Map<String, Object>> signers)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> signerValues = new ArrayList<>(signers.values());

        try
        {
            // A comparator failure, such as a typeid that is not an Integer, is logged, and the
            // list is used in whatever order it then has.
            signerValues.sort(new UserSearchService2.SignerComparator(searchstring));
        }
        catch (Exception e)
        {
            Log.logException(e);
        }

        for (Map<String, Object> entry : signerValues)
        {
            if (entry.get("name") != null)
            {
                result.put((String)entry.get("name"), entry);
            }
            else if (entry.get("username") != null)
            {
                result.put((String)entry.get("username"), entry);
            }
            else if (entry.get("secsignid") != null)
            {
                result.put((String)entry.get("secsignid"), entry);
            }
            else
            {
                result.put((String)entry.get("emailaddress"), entry);
            }
        }

        return (result);
    }

    /**
     * Starts from all profile fields via ProfileFactory.toMap, then sets cn, username and
     * emailaddress, overwriting any same-named keys. The map is tagged as user (typeid 1) or
     * extuser (1001).
     */
    @Override
    public Map<String, Object> buildUserProfile(boolean isExtUser, String secSignID, String commonName, IdProfile profile)
    {
        Map<String, Object> entry = ProfileFactory.toMap(profile);
        entry.put("cn", commonName);
        entry.put("username", secSignID);
        entry.put("emailaddress", profile.getEmailAddress());

        if (isExtUser)
        {
            entry.put("type", "extuser");
            entry.put("typeid", 1001);
        }
        else
        {
            entry.put("type", "user");
            entry.put("typeid", 1);
        }

        return (entry);
    }

    /**
     * Converts the given {@link AddressBookEntry2} into a new {@link Map} holding its non-null properties.
     *
     * @param entry {@link AddressBookEntry2} - the entry to convert
     */
    @NotNull
    private static Map<String, Object> addressBookEntryMap(@NotNull AddressBookEntry2 entry)
    {
        Map<String, Object> newEntry = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        if (entry.getSecSignId() != null)
        {
            newEntry.put("secsignid", entry.getSecSignId());
        }

        if (entry.getEmailAddress() != null)
        {
            newEntry.put("emailaddress", entry.getEmailAddress());
        }

        if (entry.getTitle() != null)
        {
            newEntry.put("title", entry.getTitle());
        }

        // cn joins first and last name with one space, using whichever is present; for example,
        // only Ann gives Ann, and both names give Ann Lee.
        if (entry.getFirstName() != null)
        {
            sb.append(entry.getFirstName());
            newEntry.put("firstname", entry.getFirstName());
        }

        if (entry.getLastName() != null)
        {
            if (sb.length() > 0)
            {
                sb.append(' ');
            }

            sb.append(entry.getLastName());
            newEntry.put("lastname", entry.getLastName());
        }

        if (entry.getDepartment() != null)
        {
            newEntry.put("department", entry.getDepartment());
        }

        if (entry.getCompanyName() != null)
        {
            // The company name is stored under both companyName and company.
            newEntry.put("companyName", entry.getCompanyName());
            newEntry.put("company", entry.getCompanyName());
        }

        if (sb.length() > 0)
        {
            // cn holds the StringBuilder object itself, not a String.
            newEntry.put("cn", sb);
        }


        if (entry.getMobilePhoneNr() != null)
        {
            newEntry.put("mobilephonenr", entry.getMobilePhoneNr());
        }

        // Address book users are always tagged as local users (typeid 1).
        newEntry.put("type", "user");
        newEntry.put("typeid", 1);

        addOriginInfo(entry, newEntry);

        return newEntry;
    }

    /**
     * Adds an origin map of type addressbook with the book's name; entries without a name get no
     * origin key.
     */
    private static void addOriginInfo(AddressBookEntry2 entry, Map<String, Object> newEntry)
    {
        String idName = entry.getAddressBookName();
        if (idName != null)
        {
            // Add datasource of the user
            Map<String, String> datasource = new HashMap<>();
            datasource.put("type", "addressbook");
            datasource.put("name", idName);
            newEntry.put("origin", datasource);
        }
    }

    /**
     * Unlike addressBookEntryMap, every field is put even when null. The e-mail address doubles as
     * username, and the map is typed extemailaddress (3).
     */
    private static Map<String, Object> externalEmailEntryMap(AddressBookEntry2 item)
    {
        Map<String, Object> newEntry = new HashMap<>();

        newEntry.put("username", item.getEmailAddress());
        newEntry.put("firstname", item.getFirstName());
        newEntry.put("lastname", item.getLastName());
        newEntry.put("emailaddress", item.getEmailAddress());
        newEntry.put("mobilephonenr", item.getMobilePhoneNr());
        newEntry.put("companyname", item.getCompanyName());
        newEntry.put("type", "extemailaddress");
        newEntry.put("typeid", 3);
        addOriginInfo(item, newEntry);

        return (newEntry);
    }

    /**
     * true tags a directory group as extgroup (1000); false tags a database group as group (2).
     */
    private static Map<String, Object> groupEntryMap(boolean isValidGroup, String grpname)
    {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", grpname);

        if (isValidGroup)
        {
            entry.put("type", "extgroup");
            entry.put("typeid", 1000);
        }
        else
        {
            entry.put("type", "group");
            entry.put("typeid", 2);
        }

        return (entry);
    }

    /**
     * name carries the ____id suffix so it matches the result key, while nameWithoutSuffix keeps
     * the plain name; origin records the group's address book.
     */
    private final Map<String, Object> contactDirGroupEntryMap(ContactDirGroup2 group)
    {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", group.getName() + "____" + group.getId());
        entry.put("nameWithoutSuffix", group.getName());
        entry.put("type", "contactdirgroup");
        entry.put("typeid", 9);
        entry.put("contactdirgroupid", group.getId());
        entry.put("allmustsign", group.getAllMustSign());
        // Add datasource of the usergroup
        Map<String, String> datasource = new HashMap<>();
        datasource.put("type", "addressbook");
        datasource.put("name",  group.getAddressBookName());
        entry.put("origin", datasource);

        return (entry);
    }

    /**
     * Ranks signer maps by where the search string occurs in their identifying text: maps with a
     * match come before maps without one, earlier matches before later ones, and null values last.
     * List.sort is stable, so pairs it scores 0 keep their input order.
     */
    private static class SignerComparator implements Comparator<Map<String, Object>>
    {
        private Pattern pattern;

        @NotNull
        private final static Integer LESS = -1;

        @NotNull
        private final static Integer GREATER = 1;

        @NotNull
        private final static String[] PRIORITY_KEYS = {"username", "emailaddress", "lastname", "firstname"};

        public SignerComparator(String searchstring)
        {
            // Pattern.quote makes the search string match literally, so characters such as . or +
            // are not regex operators; matching ignores case.
            this.pattern = Pattern.compile(Pattern.quote(searchstring), Pattern.CASE_INSENSITIVE);
        }

        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b)
        {
            Integer aType = (Integer) a.get("typeid");
            Integer bType = (Integer) b.get("typeid");

            // A map without a typeid compares as equal to anything.
            if (aType == null || bType == null)
            {
                return (0);
            }

            // groups with other entries
            if (aType.intValue() != bType.intValue())
            {
                String aKey = (aType == 2) ? "name" : "username";
                String bKey = (bType == 2) ? "name" : "username";

                return comparePatterns((String) a.get(aKey), (String) b.get(bKey));
            }

            // local users and ext. users
            if (aType == 1 || aType == 1001)
            {
                // The first priority key that ParamUtils.isComparableByKey accepts for both maps
                // alone decides the order; later keys are not consulted, even on a tie.
                for (String key : PRIORITY_KEYS)
                {
                    if (ParamUtils.isComparableByKey(a, b, key))
                    {
                        return comparePatterns((String) a.get(key), (String) b.get(key));
                    }
                }

                return 0;
            }

            // groups
            if (aType == 2)
            {
                return comparePatterns((String) a.get("name"), (String) b.get("name"));
            }

            // Same-typed maps of other types, such as external e-mail addresses (3), keep their
            // relative order.
            return (0);
        }

        @NotNull
        private final Integer comparePatterns(String a, String b)
        {
            // Reference equality also covers two nulls; a single null sorts after any non-null
            // value.
            if (a == b)
            {
                return (0);
            }

            if (a == null && b != null)
            {
                return (GREATER);
            }

            if (a != null && b == null)
            {
                return (LESS);
            }

            // For example, with search string an, Anna matches at 0 and Joan at 2, so Anna sorts
            // first. A string with no match sorts after one that has a match, and two non-matching
            // strings tie.
            Matcher matchA = this.pattern.matcher(a);
            Matcher matchB = this.pattern.matcher(b);

            boolean foundA = matchA.find();
            boolean foundB = matchB.find();

            if (foundA && foundB)
            {
                try
                {
                    return Integer.compare(matchA.start(), matchB.start());
                }
                catch (Exception e)
                {
                    Log.logException(e);
                    return 0;
                }
            }

            if (foundA == foundB)
            {
                return (0);
            }

            return (foundA) ? LESS : GREATER;
        }
    }
}
