/*
 * Stores ContactDirShare rows and finds the shares that reach a user or belong to a directory.
 * Shares that reach a user are found with an example for the user plus an alternative example for
 * the user's org. Shares of a directory are found or deleted through an IN condition whose value
 * is a ContactDirectory example owned by the user, with an alternative directory type. Any failure
 * while building these patterns becomes a CrudException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirShareDBRepository extends AbstractDBRepository<ContactDirShare> implements ContactDirShareRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirShare> dao() {
        return DaoFactory.getDao(ContactDirShareDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirShare newEntity() {
        return new ContactDirShare();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userIdId) throws CrudException {
        Objects.requireNonNull(orgId, "Can not getSharedWithUser: orgId is null");
        Objects.requireNonNull(userIdId, "Can not getSharedWithUser: userIdId is null");

        ContactDirShare contactDirshare = new ContactDirShare();
        // The main example names the user and the alternative added below names the org, so a
        // share made to either one is found.
        contactDirshare.setSharedWithUserIdId(userIdId);

        ContactDirShare group = new ContactDirShare();
        group.setSharedWithOrgId(orgId);
        try {
            contactDirshare.addAlternative(group);
        } catch (SdeException exception) {
            throw new CrudException("Could not build pattern to get ContactDirShares for userIdId " + userIdId, exception);
        }
        return findByExample(contactDirshare);
    }

    @Override
    public List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException {
        Objects.requireNonNull(orgId, "Can not getSharedWithUser: orgId is null");
        Objects.requireNonNull(userIdId, "Can not getSharedWithUser: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Can not getSharedWithUser: contactDirectoryId is null");

        ContactDirShare contactDirshare = new ContactDirShare();
        contactDirshare.setContactDirectoryId(contactDirectoryId);
        // contactDirectoryId is set on both the main example and the alternative, so the directory
        // limit applies whichever of the two matches.
        contactDirshare.setSharedWithUserIdId(userIdId);

        ContactDirShare group = new ContactDirShare();
        group.setContactDirectoryId(contactDirectoryId);
        group.setSharedWithOrgId(orgId);
        try {
            contactDirshare.addAlternative(group);
        } catch (SdeException exception) {
            throw new CrudException("Could not build pattern to get ContactDirShares for userIdId " + userIdId + " and contactDirectoryId " + contactDirectoryId, exception);
        }
        return findByExample(contactDirshare);
    }

    @Override
    public List<ContactDirShare> findByDirectory(@NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException {
        Objects.requireNonNull(userIdId, "Can not getAllForContactDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Can not getAllForContactDirectory: contactDirectoryId is null");

        ContactDirectory contactDir = new ContactDirectory();
        contactDir.setId(contactDirectoryId);
        contactDir.setOwnerId(userIdId);
        // The directory example requires this id, the user as owner and the entry type text.
        contactDir.setEntryType("ContactDirectory");

        // also match the directory with type id 1
        ContactDirectory singleOrgDir = new ContactDirectory();
        singleOrgDir.setDirectoryTypeId(1L);
        contactDir.addAlternative(singleOrgDir);

        ContactDirShare contactDirshare = new ContactDirShare();
        try {
            // As in the entry repository, the IN value is the directory example rather than a
            // collection of ids.
            contactDirshare.addCondition("contactDirectoryId", BaseConfig.IN, contactDir);
        } catch (QueryException exception) {
            throw new CrudException("Could not build pattern to get ContactDirShares for contactDirectoryId " + contactDirectoryId, exception);
        }
        return findByExample(contactDirshare);
    }

    @Override
    public long deleteSharesOfDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws CrudException {
        // Null arguments fail at once with a NullPointerException that carries the given message.
        Objects.requireNonNull(userId, "Can not deleteAllSharesOfDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Can not deleteAllSharesOfDirectory: contactDirectoryId is null");

        ContactDirectory contactDir = new ContactDirectory();
        contactDir.setId(contactDirectoryId);
        contactDir.setOwnerId(userId);
        contactDir.setEntryType("ContactDirectory");

        // also match the directory with type id 1
        ContactDirectory singleOrgDir = new ContactDirectory();
        singleOrgDir.setDirectoryTypeId(1L);
        contactDir.addAlternative(singleOrgDir);

        ContactDirShare contactDirshare = new ContactDirShare();
        try {
            contactDirshare.addCondition("contactDirectoryId", BaseConfig.IN, contactDir);
        } catch (QueryException exception) {
            throw new CrudException("Could not build pattern to get delete shares for contactDirectoryId " + contactDirectoryId, exception);
        }
        // Returns the count from deleteMatching unchanged.
        return deleteMatching(contactDirshare);
    }
}
