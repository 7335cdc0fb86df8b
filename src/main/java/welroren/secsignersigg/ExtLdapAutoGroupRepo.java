/*
 * CRUD contract for ExtLdapAutoGroup records; declares no members beyond CrudService.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapAutoGroup;

public interface ExtLdapAutoGroupRepo extends CrudService<ExtLdapAutoGroup> {
}
