package welroren.secsignersigg;

import welroren.user.bo.UserGroup;

/**
 * CRUD operations for user groups.
 */
public interface UserGroupService extends CrudService<UserGroup> {

}
