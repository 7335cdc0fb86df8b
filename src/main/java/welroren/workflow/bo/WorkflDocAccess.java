/*
 * Records a step's rights on a document through three nullable flags and condenses them into two
 * yes/no answers. canSign depends on signable alone, while canUse accepts either viewable or
 * visible. Unset flags count as false in both.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * What the signers of a template step may do with a template document.
 */
public class WorkflDocAccess extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"documentId",
			"stepId",
			"signable",
			"viewable",
			"visible"
	};

	private Long documentId;
	private Long stepId;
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

	/**
	 * Raw value, possibly null; canSign is the null-safe way to read it.
	 */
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

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public boolean canSign() {
		// A signable value of null or FALSE gives false; viewable and visible play no part.
		return Boolean.TRUE.equals(signable);
	}

	public boolean canUse() {
		// For example, viewable null and visible TRUE gives true, while both null gives false.
		return Boolean.TRUE.equals(viewable) || Boolean.TRUE.equals(visible);
	}
}
