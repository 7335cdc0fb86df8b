/*
 * Declares the CRUD service for WorkflDocAccess entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocAccess;

public interface WorkflDocAccessDao extends CrudService<WorkflDocAccess> {
}
