/*
 * CrudService for UserConfig entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserConfig;

public interface UserConfigService extends CrudService<UserConfig> {

}
