package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirectory;

/**
 * CRUD repository for contact directories.
 */
public interface ContactDirectoryRepository extends CrudService<ContactDirectory> {
}
