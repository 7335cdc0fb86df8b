/*
 * Declares the CRUD service contract for WorkflowPreset entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowPreset;

public interface WorkflowPresetService extends CrudService<WorkflowPreset> {

}
