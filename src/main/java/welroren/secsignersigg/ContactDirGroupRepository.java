/*
 * Offers only the generic CRUD operations for ContactDirGroup, with no extra queries.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirGroup;

public interface ContactDirGroupRepository extends CrudService<ContactDirGroup> {
}
