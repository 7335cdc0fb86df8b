/*
 * CrudService for UserSetting entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.UserSetting;

public interface UserSettingService extends CrudService<UserSetting> {

}
