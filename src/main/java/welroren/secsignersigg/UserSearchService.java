/*
 * Declares the user lookup contract for an org: keyword searches and exports of users, with or
 * without groups and search scopes, a search of external signers, and builders for a single
 * profile or entry. Each search and export returns a map from a string key to a map of named
 * values.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

public interface UserSearchService {

    /**
     * One field name, for lookups by username alone.
     */
    final String[] USERNAME_FIELDS = {"Username"};
    
    /**
     * Five field names: the username plus name, e-mail and phone fields, the widest set here.
     */
    final String[] FULL_SEARCH_FIELDS = {"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};

    /**
     * Four field names, without the username field.
     */
    final String[] EXPORT_FIELDS = {"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

    /**
     * Only the group-aware variants take search scopes and declare ConfigException; this search
     * also declares PortalException, which the matching export does not.
     */
    Map<String, Map<String, Object>> searchUsersWithGroups(String keyword,
                                                           Integer orgId,
                                                           String sortFields,
                                                           List<SearchScope> scopes)
            throws ConfigException, PortalException;

    Map<String, Map<String, Object>> exportUsersWithGroups(String keyword,
                                                           Integer orgId,
                                                           String sortFields,
                                                           List<SearchScope> scopes)
            throws ConfigException;

    /**
     * The plain variants take no scopes and declare no checked exceptions.
     */
    Map<String, Map<String, Object>> searchUsers(String keyword,
                                                 Integer orgId,
                                                 String sortFields);

    Map<String, Map<String, Object>> exportUsers(String keyword, Integer orgId, String sortFields);

    /**
     * Searches the external signers (e-mail addresses) in the scopes.
     */
    Map<String, Map<String, Object>> searchExternalSigners(String keyword,
                                                      String sortFields,
                                                      List<SearchScope> scopes) throws ConfigException;
    /**
     * Unlike the search methods, this takes the org id as a String rather than an Integer.
     */
    Map<String, Object> buildUserProfile(boolean refreshData,
                                         String userLoginName,
                                         String orgId,
                                         IdProfile idProfile);

    /**
     * The second argument has the same map shape that the search and export methods return.
     */
    Map<String, Object> buildUserEntry(String s, Map<String, Map<String, Object>> allusersMap);
}
