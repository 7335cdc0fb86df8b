/*
 * Stores ContactDirectory rows and can make one of an org's directories the org's own directory by
 * setting its directory type to ORG_DIRECTORY. addDirectory updates by id and org together and
 * treats any count other than one as a missing directory.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirectory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirectoryDBRepository extends AbstractDBRepository<ContactDirectory> implements ContactDirectoryRepository {

    /** The type of an organization's own directory. */
    private static final Long ORG_DIRECTORY = 1L;

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirectory> dao() {
        return DaoFactory.getDao(ContactDirectoryDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirectory newEntity() {
        return new ContactDirectory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * @see ContactDirectoryRepository#addDirectory(Long, Long)
     */
    @Override
    public void addDirectory(Long orgId, Long contactDirectoryId) throws PortalException {
        ContactDirectory where = new ContactDirectory();
        where.setId(contactDirectoryId);
        where.setOrgId(orgId);
        // The values example sets only the directory type, so the update writes that field alone.
        ContactDirectory values = new ContactDirectory();
        values.setDirectoryTypeId(ORG_DIRECTORY);
        try {
            // Any count other than 1 raises a PortalException with code 404; a count of 0 means
            // that no directory of this org has the id. A storage failure arrives as a
            // CrudException and is rewrapped with both ids in the message.
            if (updateMatching(where, values) != 1) {
                throw new PortalException("Org " + orgId + " has no contact directory " + contactDirectoryId + ".", 404);
            }
        } catch (CrudException e) {
            throw new PortalException("Cannot make contact directory " + contactDirectoryId + " the directory of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
