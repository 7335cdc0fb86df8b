/*
 * CrudService for LicenceOldIds entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.LicenceOldIds;

public interface LicenceOldIdsService extends CrudService<LicenceOldIds> {

}
