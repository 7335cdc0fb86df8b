/*
 * Describes one document the signers of a portfolio step are asked to upload: a position and a
 * required flag, tied by id to the portfolio, step and workflow, with its name listed only as an
 * attribute. isAuditable and isVersioned return false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A document the signers of a portfolio step are asked to upload.
 */
public class WorkflPfUpldDoc extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"stepId",
			"workflowId",
			"name",
			"position",
			"required"
	};

	private Long portfolioId;
	private Long stepId;
	private Long workflowId;
	/**
	 * A boxed Long; nothing here checks it for range or for uniqueness among a step's upload
	 * entries.
	 */
	private Long position;
	private Boolean required;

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

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	/**
	 * Null when never set, so a caller must decide whether an unset entry counts as required.
	 */
	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}
}
