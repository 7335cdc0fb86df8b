/*
 * CrudService for UserId entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserId;

public interface UserIdService extends CrudService<UserId> {

}
