/*
 * Declares the CRUD service contract for WorkflowSettings entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowSettings;

public interface WorkflowSettingsService extends CrudService<WorkflowSettings> {

}
