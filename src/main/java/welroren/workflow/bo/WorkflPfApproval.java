/*
 * Records one approval given in a portfolio as a config record: the portfolio id, the step it was
 * given in and an integer approval type, with no validation beyond the inherited one.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An approval given in a portfolio.
 */
public class WorkflPfApproval extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"stepId",
			"approvalType",
			"dateCreated",
			"createdBy"
	};

	private Long portfolioId;
	private Long stepId;
	/**
	 * Boxed, so it stays null until a type is set; nothing here checks its range.
	 */
	private Integer approvalType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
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

	public Integer getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(Integer approvalType) {
		this.approvalType = approvalType;
	}
}
