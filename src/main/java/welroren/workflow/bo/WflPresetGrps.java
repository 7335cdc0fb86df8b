/*
 * Links one workflow preset to one user group through their two ids, with a two-name attribute
 * list matching the fields. Auditing and versioning are reported off for every instance.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user group that may start a workflow preset.
 */
public class WflPresetGrps extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"workflowPresetId",
			"userGroupId"
	};

	private Long workflowPresetId;
	private Long userGroupId;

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

	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}

	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
