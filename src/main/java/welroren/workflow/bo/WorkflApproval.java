/*
 * Links an approval kind, given as the Integer approvalType, to the step with stepId. Both fields
 * are nullable and are listed in that order by defAttributes.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An approval a workflow step asks for.
 */
public class WorkflApproval extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"stepId",
			"approvalType"
	};

	private Long stepId;
	/**
	 * An Integer code whose meanings are not defined in this class.
	 */
	private Integer approvalType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Integer getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(Integer approvalType) {
		this.approvalType = approvalType;
	}
}
