/*
 * Declares the CRUD service contract for Workflow entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.Workflow;

public interface WorkflowService2 extends CrudService<Workflow> {

}
