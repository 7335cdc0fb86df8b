/*
 * CrudService for UserRole entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserRole;

public interface UserRoleService extends CrudService<UserRole> {

}
