/*
 * Records that one user refused one document in one step of a portfolio, as four ids. The
 * dateCreated attribute is listed but has no field here, and no validate override adds checks.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The refusal of a portfolio document by a signer.
 */
public class WorkflPfRefuse extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"documentId",
			"stepId",
			"userIdId",
			"dateCreated"
	};

	private Long portfolioId;
	private Long documentId;
	private Long stepId;
	/**
	 * A single user id, unlike the manager and observer records, which can also name groups.
	 */
	private Long userIdId;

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

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
