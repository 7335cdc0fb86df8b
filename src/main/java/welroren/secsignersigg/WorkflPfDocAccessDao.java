/*
 * Declares the CRUD service for WorkflPfDocAccess with no added operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfDocAccess;

public interface WorkflPfDocAccessDao extends CrudService<WorkflPfDocAccess> {
}
