/*
 * Offers only the generic CRUD operations for Contact, with no extra queries.
 */
package welroren.secsignersigg;

import welroren.bo.Contact;

public interface ContactRepository extends CrudService<Contact> {
}
