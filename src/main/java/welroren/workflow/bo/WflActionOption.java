/*
 * Links a workflow action to an action type, an approval and an access type, with a flag for the
 * default alternative. Rows are neither audited nor versioned. getKeyFields names the four ids as
 * the identifying key and leaves dfltAlternative out of it. toString resolves the three type ids
 * to names through the name tables.
 */
package welroren.workflow.bo;

import welroren.secsignerext.ActionTypeNames;
import welroren.secsignerext.ApprovalAccessNames;
import welroren.secsignersigg.BaseConfig;

public class WflActionOption extends BaseConfig {

	private static final long serialVersionUID = 20240829001L;

	private static final String[] defaultAttributes = new String[] {
			"workflowActionId",
			"wflActionTypeId",
			"sigApprovalId",
			"accessTypeId",
			"dfltAlternative"
	};
	private Long workflowActionId;
	private Long wflActionTypeId;
	private Long sigApprovalId;
	private Long accessTypeId;
	private Boolean dfltAlternative;

	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	@Override
	public String getKeyFields() {
		// Comma-separated field names with no spaces, in the same order as defaultAttributes.
		return "workflowActionId,wflActionTypeId,sigApprovalId,accessTypeId";
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public Long getSigApprovalId() {
		return sigApprovalId;
	}

	public void setSigApprovalId(Long sigApprovalId) {
		this.sigApprovalId = sigApprovalId;
	}

	public Long getAccessTypeId() {
		return accessTypeId;
	}

	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}

	public Boolean getDfltAlternative() {
		return dfltAlternative;
	}

	public void setDfltAlternative(Boolean dfltAlternative) {
		this.dfltAlternative = dfltAlternative;
	}

	@Override
	public String toString() {
		// Calls intValue() on all three type ids, so each must be set. For example,
		// wflActionTypeId 3 prints its looked-up name followed by (3).
		return "workflowActionId: " + workflowActionId + 
			   " wflActionTypeId: " + ActionTypeNames.getName(wflActionTypeId.intValue()) + 
				" (" + wflActionTypeId + 
				") sigApprovalId: " + ApprovalAccessNames.getName(sigApprovalId.intValue()) + 
				" (" + sigApprovalId + 
				") accessId: " + ApprovalAccessNames.getName(accessTypeId.intValue()) +
				" (" +  accessTypeId + ")";
	}
		
}
