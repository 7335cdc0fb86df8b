/*
 * Assigns a manager to a portfolio through four assignee ids (user, user group, generic user
 * group, contact directory group) and implements UserAssignment. equals and hashCode both use the
 * portfolio id and all four assignee ids, so duplicate copies of one assignment collapse into one
 * entry in a HashSet or as a map key. isAuditable and isVersioned return false.
 */
package welroren.workflow.bo;

import java.util.Objects;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.UserAssignment;

/**
 * A manager of a portfolio, copied from the workflow managers.
 */
public class WorkflPfManager extends BaseConfig implements UserAssignment {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"userIdId",
			"userGroupId",
			"genericUserGroupId",
			"contactDirGroupId"
	};

	private Long portfolioId;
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
	 * The same assignment: the same portfolioId and the same user or group.
	 */
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false; a subclass instance can
		// still compare equal to a plain one.
		if (!(other instanceof WorkflPfManager)) {
			return false;
		}
		WorkflPfManager o = (WorkflPfManager) other;
		// Objects.equals treats two nulls as equal, so two managers of the same portfolio with
		// every assignee id unset are equal; no inherited field takes part in the comparison.
		return Objects.equals(portfolioId, o.portfolioId) && Objects.equals(userIdId, o.userIdId) && Objects.equals(userGroupId, o.userGroupId)
				&& Objects.equals(genericUserGroupId, o.genericUserGroupId) && Objects.equals(contactDirGroupId, o.contactDirGroupId);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the five fields equals compares, so equal managers hash alike; changing
		// one of them while the object sits in a HashSet leaves it where contains can no longer
		// find it.
		return Objects.hash(portfolioId, userIdId, userGroupId, genericUserGroupId, contactDirGroupId);
	}
}
