/*
 * Stores a named document pattern of a workflow with two flags, one for external signing and one
 * for external viewing. Both getters turn an unset flag into false, so a pattern grants external
 * rights only when a flag is explicitly set to TRUE.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A document pattern: what external signers may do with documents matching it.
 */
public class WorkflDocPattern extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * "name" is listed without a field in this class; the other three names match fields.
	 */
	private static final String[] attributeNames = {
			"workflowId",
			"name",
			"externalSignAllowed",
			"externalViewAllowed"
	};

	private Long workflowId;
	private Boolean externalSignAllowed;
	private Boolean externalViewAllowed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public boolean isExternalSignAllowed() {
		return Boolean.TRUE.equals(externalSignAllowed);
	}

	public void setExternalSignAllowed(Boolean externalSignAllowed) {
		this.externalSignAllowed = externalSignAllowed;
	}

	public boolean isExternalViewAllowed() {
		return Boolean.TRUE.equals(externalViewAllowed);
	}

	public void setExternalViewAllowed(Boolean externalViewAllowed) {
		this.externalViewAllowed = externalViewAllowed;
	}
}
