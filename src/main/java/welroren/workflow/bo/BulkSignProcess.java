package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A bulk signing process of a user: many portfolios signed in one go.
 */
public class BulkSignProcess extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * dateCreated has no field in this class; only userIdId is declared here.
	 */
	private static final String[] attributeNames = {
			"userIdId",
			"dateCreated"
	};

	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
