/*
 * Declares CRUD for WorkflDocTmplt and adds a refreshConnection operation.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocTmplt;

public interface WorkflDocTmpltDao extends CrudService<WorkflDocTmplt> {
  void refreshConnection();
}
