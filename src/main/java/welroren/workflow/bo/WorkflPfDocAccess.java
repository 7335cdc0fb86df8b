/*
 * Grants three separate rights for one document in one portfolio step: signing, viewing and being
 * visible, tied to the portfolio and its workflow by id. isAuditable and isVersioned both return
 * false, so these records report that they want neither audit nor versioning from the base class.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * What the signers of a portfolio step may do with a portfolio document.
 */
public class WorkflPfDocAccess extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"documentId",
			"pfStepId",
			"workflowId",
			"signable",
			"viewable",
			"visible"
	};

	private Long portfolioId;
	private Long documentId;
	private Long pfStepId;
	private Long workflowId;
	/**
	 * The three flags are independent: nothing here stops a document from being signable but not
	 * viewable or visible.
	 */
	private Boolean signable;
	private Boolean viewable;
	private Boolean visible;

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

	public Long getPfStepId() {
		return pfStepId;
	}

	public void setPfStepId(Long pfStepId) {
		this.pfStepId = pfStepId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Boolean getSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Boolean getViewable() {
		return viewable;
	}

	public void setViewable(Boolean viewable) {
		this.viewable = viewable;
	}

	/**
	 * Returns the boxed flag, so the result is null when unset; unboxing it in a condition then
	 * throws NullPointerException.
	 */
	public Boolean isVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}
