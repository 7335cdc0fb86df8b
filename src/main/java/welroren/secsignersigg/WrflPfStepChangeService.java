/*
 * Declares the CRUD service contract for WrflPfStepChange entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WrflPfStepChange;

public interface WrflPfStepChangeService extends CrudService<WrflPfStepChange> {

}
