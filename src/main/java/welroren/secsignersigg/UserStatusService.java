/*
 * CrudService for UserStatus entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserStatus;

public interface UserStatusService extends CrudService<UserStatus> {

}
