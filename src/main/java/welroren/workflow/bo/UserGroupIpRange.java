/*
 * Ties one IP range string to a user group through the group's id.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An IP address range from which members of a user group are recognized.
 */
public class UserGroupIpRange extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"userGroupId",
			"ipRange"
	};

	private Long userGroupId;
	/**
	 * Kept as a plain String that this class neither parses nor checks, so any text is accepted
	 * and stored exactly as given.
	 */
	private String ipRange;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}
}
