/*
 * Offers only the generic CRUD operations for ContactDirGrpEnt, with no extra queries.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirGrpEntRepository extends CrudService<ContactDirGrpEnt> {
}
