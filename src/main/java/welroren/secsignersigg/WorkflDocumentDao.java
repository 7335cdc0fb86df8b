/*
 * Declares CRUD for WorkflDocument and adds a refreshConnection operation.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocument;

public interface WorkflDocumentDao extends CrudService<WorkflDocument> {
  void refreshConnection();
}
