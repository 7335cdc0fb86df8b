/*
 * Grants admin rights on one workflow to a user group, a generic user group, a user or a
 * contactDirGroupId group. It uses the same WorkflowAccessRights setters as the access row but has
 * no extUserGroup column. Rows are neither audited nor versioned.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignerext.WorkflowAccessRights;

public class WorkflAdmin extends BaseConfig implements WorkflowAccessRights {

	private static final long serialVersionUID = 20250623005L;
	
	/**
	 * Five entries, one per field below.
	 */
	private static final String[] defaultAttributes = new String[] {
			"workflowId",
			"userGroupId",
			"genericUserGroupId",
			"userIdId",
			"contactDirGroupId"
	};
	/**
	 * Written only by setWorkflowId; this class offers no getter for it.
	 */
	private Long workflowId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Long userIdId;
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

	public Long getUserGroupId() {
		return userGroupId;
	}
	
	@Override
	public void setUserGroupId(Long id) {
		this.userGroupId = id;
	}
	
	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
	
	@Override
	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}
	
}
