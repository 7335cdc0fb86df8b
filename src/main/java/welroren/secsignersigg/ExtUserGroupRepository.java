/*
 * Declares the CRUD service contract for ExtUserGroup entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ExtUserGroup;

public interface ExtUserGroupRepository extends CrudService<ExtUserGroup> {
}
