package welroren.secsignerext;

import welroren.secsignersigg.UserAssignment;

/**
 * A user or group assignment that grants rights on a workflow template.
 */
public interface WorkflowAccessRights extends UserAssignment {

	/**
	 * Ties this assignment to the workflow template whose rights it grants.
	 */
	void setWorkflowId(Long workflowId);
}
