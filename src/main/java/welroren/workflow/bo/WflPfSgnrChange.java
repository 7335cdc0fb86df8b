/*
 * Stores which signer a change points to. Its attribute list also names dateCreated and createdBy,
 * which have no fields in this class.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A change of a portfolio step signer.
 */
public class WflPfSgnrChange extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"signerId",
			"dateCreated",
			"createdBy"
	};

	private Long signerId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}
}
