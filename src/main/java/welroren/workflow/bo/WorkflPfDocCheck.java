/*
 * Links one portfolio document to a step that must check it, keeping only the portfolio, document,
 * step and workflow ids; isAuditable and isVersioned return false, and there is no validate
 * override.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A document a portfolio step has to check (view and confirm).
 */
public class WorkflPfDocCheck extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Each name here has a field of the same name below; no date or author attribute is listed for
	 * these records.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"documentId",
			"stepId",
			"workflowId"
	};

	private Long portfolioId;
	private Long documentId;
	private Long stepId;
	private Long workflowId;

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

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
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
}
