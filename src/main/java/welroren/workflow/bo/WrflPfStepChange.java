/*
 * Records one change of a portfolio step by its step id; dateCreated and createdBy are named in
 * the attribute list without fields here, and the class adds no checks.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A change of a portfolio step.
 */
public class WrflPfStepChange extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"stepId",
			"dateCreated",
			"createdBy"
	};

	private Long stepId;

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
}
