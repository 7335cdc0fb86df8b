/*
 * Links a document id to a history entry id and carries a nullable active flag. Every instance
 * reports auditing and versioning off.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A document of a portfolio history entry.
 */
public class WorkflDocHistory extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"workflowHistoryId",
			"documentId",
			"active"
	};

	private Long workflowHistoryId;
	private Long documentId;
	private Boolean active;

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

	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	/**
	 * Returns the wrapper as stored, so it can be null, which is distinct from FALSE.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
