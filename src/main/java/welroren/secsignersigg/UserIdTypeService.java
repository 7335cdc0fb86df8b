/*
 * CrudService for UserIdType entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserIdType;

public interface UserIdTypeService extends CrudService<UserIdType> {

}
