/*
 * Declares the CRUD service for WorkflPfStep entities with nothing added.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;

public interface WorkflPfStepDao extends CrudService<WorkflPfStep> {
}
