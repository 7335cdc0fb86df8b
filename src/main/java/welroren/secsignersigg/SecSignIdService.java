/*
 * CrudService for SecSignID entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdService extends CrudService<SecSignID> {

}
