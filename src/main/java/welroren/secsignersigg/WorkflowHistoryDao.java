/*
 * Declares the CRUD service for WorkflowHistory entities with no extra operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowHistoryDao extends CrudService<WorkflowHistory> {
}
