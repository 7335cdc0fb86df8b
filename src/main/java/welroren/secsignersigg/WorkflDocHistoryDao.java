/*
 * Declares the CRUD service for WorkflDocHistory entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocHistory;

public interface WorkflDocHistoryDao extends CrudService<WorkflDocHistory> {
}
