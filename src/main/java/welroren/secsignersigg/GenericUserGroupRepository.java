package welroren.secsignersigg;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Contains methods to read generic groups
 */
public interface GenericUserGroupRepository extends CrudService<GenericUserGroup> {
}
