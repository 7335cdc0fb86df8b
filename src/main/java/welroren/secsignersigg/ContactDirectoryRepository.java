package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirectory;

/**
 * CRUD repository for contact directories.
 */
public interface ContactDirectoryRepository extends CrudService<ContactDirectory> {

    /**
     * Makes the directory of the org the org's own directory, which all its users see.
     *
     * @throws PortalException if the org has no directory with the id, or it cannot be stored
     */
    void addDirectory(Long orgId, Long contactDirectoryId) throws PortalException;
}
