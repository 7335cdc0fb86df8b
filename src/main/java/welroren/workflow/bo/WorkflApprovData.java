/*
 * Stores one named value of a portfolio approval, tied to it by workflPfApprovalId. "name" appears
 * in the attribute list but has no field in this class.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A value of a portfolio approval.
 */
public class WorkflApprovData extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"workflPfApprovalId",
			"name",
			"approvalValue"
	};

	private Long workflPfApprovalId;
	/**
	 * The value is stored as a String, so any typed reading is left to callers.
	 */
	private String approvalValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public Long getWorkflPfApprovalId() {
		return workflPfApprovalId;
	}

	public void setWorkflPfApprovalId(Long workflPfApprovalId) {
		this.workflPfApprovalId = workflPfApprovalId;
	}

	public String getApprovalValue() {
		return approvalValue;
	}

	public void setApprovalValue(String approvalValue) {
		this.approvalValue = approvalValue;
	}
}
