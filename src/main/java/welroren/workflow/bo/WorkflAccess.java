/*
 * Grants access to one workflow for a user group, a generic user group, a single user, an
 * extUserGroup value or a contactDirGroupId group. Its setters come from WorkflowAccessRights, so
 * callers can fill this row and the admin row the same way. Rows are neither audited nor
 * versioned.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignerext.WorkflowAccessRights;

public class WorkflAccess extends BaseConfig implements WorkflowAccessRights {

	private static final long serialVersionUID = 20250623006L;

	private static final String[] defaultAttributes = new String[] {
			"workflowId",
			"userGroupId",
			"genericUserGroupId",
			"extUserGroup",
			"userIdId",
			"contactDirGroupId"
	};
	/**
	 * Written only through setWorkflowId; this class offers no getter for it.
	 */
	private Long workflowId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Long userIdId;
	/**
	 * Listed in defaultAttributes but only read, through the deprecated getter; no method here
	 * writes it.
	 */
	private String extUserGroup;
	private Long contactDirGroupId;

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
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}
	
	@Override
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	@Override
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getUserIdId() {
		return userIdId;
	}
	
	@Override
	public void setUserIdId(Long id) {
		userIdId = id;
	}
	
	@Deprecated
	public String getExtUserGroup() {
		return extUserGroup;
	}
	
	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
	
	@Override
	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}
	
}
