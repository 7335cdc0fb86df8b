/*
 * CrudService for Pin entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.pintan.bo.Pin;

public interface PinService extends CrudService<Pin> {

}
