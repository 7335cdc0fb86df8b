/*
 * Declares the CRUD service for WorkflNotesHistory entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflNotesHistory;

public interface WorkflNotesHistoryDao extends CrudService<WorkflNotesHistory> {
}
