/*
 * CrudService for UserStatusHistory entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserStatusHistory;

public interface UserStatusHistoryService extends CrudService<UserStatusHistory> {

}
