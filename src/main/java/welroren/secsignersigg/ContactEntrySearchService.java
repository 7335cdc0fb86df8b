/*
 * Searches the contact entries collected for a user, matching a case-insensitive substring in
 * memory and optionally sorting the result. Both public searches run the shared searchEntries and
 * then split its result: entries with a SecSign ID on one side, and entries with only an email
 * address on the other.
 */
package welroren.secsignersigg;

import static java.util.Objects.requireNonNull;
import static welroren.secsignersigg.StringUtils.containsIgnoreCase;
import static welroren.secsignersigg.StringUtils.isEmpty;
import static welroren.secsignersigg.StringUtils.isNotEmpty;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to search ContactAddressbookEntries
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactEntrySearchService {

    /**
     * The only source of entries; every search loads all of the user's collected entries from it
     * and filters afterwards.
     */
    @Inject private ContactDirEntryCollectorService contactDirectoryService;

    @NotNull
    public List<AddressBookEntry2> searchForUserEntries(@NotNull Long orgId, @NotNull Long userId, String searchPattern, @Nullable String sortBy,
      boolean sortAscending)
        throws PortalException, ConfigException {
        requireNonNull(orgId, "searchForUserEntries: orgId is null");
        requireNonNull(userId, "searchForUserEntries: orgId is null");

        // Keeps only entries with a non-empty SecSignId, after matching and sorting.
        return searchEntries(orgId, userId, searchPattern, sortBy, sortAscending)
                .stream()
                .filter(candidate -> isNotEmpty(candidate.getSecSignId()))
                .collect(Collectors.toList());
    }

    @NotNull
    public List<AddressBookEntry2> searchForExternalEntries(@NotNull Long orgId, @NotNull Long userId, String searchPattern, @Nullable String sortBy,
      boolean sortAscending) throws PortalException, ConfigException {
        requireNonNull(orgId, "searchForExternalEntries: orgId is null");
        requireNonNull(userId, "searchForExternalEntries: orgId is null");

        // Keeps entries that have no SecSignId but do have an email; entries with neither appear
        // in neither search.
        return searchEntries(orgId, userId, searchPattern, sortBy, sortAscending)
                .stream()
                .filter(candidate -> isEmpty(candidate.getSecSignId()))
                .filter(candidate -> isNotEmpty(candidate.getEmailAddress()))
                .collect(Collectors.toList());
    }

    @NotNull
    private final List<AddressBookEntry2> searchEntries(@NotNull Long orgId, @NotNull Long userId, String searchPattern,
      @Nullable String sortBy, boolean sortAscending) throws PortalException, ConfigException {
        requireNonNull(orgId, "searchForEntry: orgId is null");
        requireNonNull(userId, "searchForEntry: orgId is null");

        // A null or empty pattern yields an empty list, so both public searches return nothing
        // rather than every entry.
        if (isEmpty(searchPattern)) {
            return Collections.emptyList();
        }

        List<AddressBookEntry2> contacts = contactDirectoryService.getAllContactDirEntriesForUser(orgId, userId)
                .stream()
                .filter(candidate -> matchesSearchPattern(candidate, searchPattern))
                .collect(Collectors.toList());

        if (isNotEmpty(sortBy)) {
            // An unknown column throws a PortalException before any sorting happens.
            final Function<AddressBookEntry2, String> getter = getEntrySortByGetter(sortBy);
            // The sort key is lowercased, so ordering ignores case. For example, "bob" sorts
            // before "Carl". An entry whose chosen field is null sorts as an empty one.
            contacts.sort(Comparator.comparing(candidate -> StringUtils.nullToEmpty(getter.apply(candidate)).toLowerCase()));
            // Descending order is the ascending sort reversed, so entries with equal keys also
            // swap places. Example: ties A then B come out as B then A.
            if (!sortAscending) {
                Collections.reverse(contacts);
            }
        }

        return contacts;
    }

    @NotNull
    private static Function<AddressBookEntry2, String> getEntrySortByGetter(@NotNull String sortByColumn) throws PortalException {
        requireNonNull(sortByColumn, "getEntrySortByGetter: sortByColumn is null");
        // Column names match case-insensitively, so "LASTNAME" selects the last name. Seven
        // columns are accepted, and the mobile phone is not one of them.
        if ("secSignId".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getSecSignId;
        }
        else if ("title".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getTitle;
        }
        else if ("firstName".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getFirstName;
        }
        else if ("lastName".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getLastName;
        }
        else if ("emailAddress".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getEmailAddress;
        }
        else if ("department".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getDepartment;
        }
        else if ("companyName".equalsIgnoreCase(sortByColumn)) {
            return AddressBookEntry2::getCompanyName;
        }
        throw new PortalException("Error while trying to sort search results for a contact directory entry: sortByColumn "
          + sortByColumn + " cannot be mapped to a suitable getter.");
    }

    /**
     * Verifies that at least one field of a stored contact matches the given search pattern.
     *
     * @param contactResultTO the contact directory entry to check
     * @param searchPattern the search pattern of the request
     * @return {@code true} if the search pattern is contained in at least one field of the contact directory entry.
     */
     private static boolean matchesSearchPattern(@NotNull AddressBookEntry2 contactResultTO, @NotNull String searchPattern) {
        // The pattern only has to occur in one of the seven fields, ignoring case. Example: "ann"
        // matches a first name "Anna". The mobile phone is never searched.
        requireNonNull(contactResultTO, "matchesSearchPattern: contactResultTO is null");
        requireNonNull(searchPattern, "matchesSearchPattern: searchPattern is null");

        return containsIgnoreCase(contactResultTO.getSecSignId(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getTitle(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getFirstName(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getLastName(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getEmailAddress(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getDepartment(),  searchPattern)
          || containsIgnoreCase(contactResultTO.getCompanyName(),  searchPattern);
    }
}
