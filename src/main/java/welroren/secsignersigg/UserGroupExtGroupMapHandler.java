package welroren.secsignersigg;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * The CRUD contract for UsrGrpExtGrpMap; UserGroupExtGroupMapDao implements it.
 */
public interface UserGroupExtGroupMapHandler extends CrudService<UsrGrpExtGrpMap> {
}
