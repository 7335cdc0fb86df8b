/*
 * Links one workflow to an observing user, user group, generic user group or contact directory
 * group by nullable ids, and implements WorkflowAccessRights. Two observers are equal when all
 * five ids match, nulls included, and hashCode is built from the same five ids, so duplicates
 * collapse in hash-based collections. Both isAuditable and isVersioned are overridden to report
 * false.
 */
package welroren.workflow.bo;

import java.util.Objects;

import welroren.secsignerext.WorkflowAccessRights;
import welroren.secsignersigg.BaseConfig;

/**
 * An observer of a workflow: a user, group, generic group or contact directory group.
 */
public class WorkflowObserver extends BaseConfig implements WorkflowAccessRights {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"workflowId",
			"userIdId",
			"userGroupId",
			"genericUserGroupId",
			"contactDirGroupId"
	};

	private Long workflowId;
	private Long userIdId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Long contactDirGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isAuditable() {
		// Returns false for every instance, and isVersioned below does the same.
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	/**
	 * The same assignment: the same workflowId and the same user or group.
	 */
	@Override
	public boolean equals(Object other) {
		// A null argument fails this instanceof test, and a subclass instance can pass it.
		if (!(other instanceof WorkflowObserver)) {
			return false;
		}
		WorkflowObserver o = (WorkflowObserver) other;
		// Base ids are not part of the comparison: an observer with workflowId 4 and userIdId 7,
		// all else null, equals another with just those two values set.
		return Objects.equals(workflowId, o.workflowId) && Objects.equals(userIdId, o.userIdId) && Objects.equals(userGroupId, o.userGroupId)
				&& Objects.equals(genericUserGroupId, o.genericUserGroupId) && Objects.equals(contactDirGroupId, o.contactDirGroupId);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields of equals, which keeps the equals and hashCode contract.
		return Objects.hash(workflowId, userIdId, userGroupId, genericUserGroupId, contactDirGroupId);
	}
}
