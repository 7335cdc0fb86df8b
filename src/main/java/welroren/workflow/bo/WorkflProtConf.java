package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The protocol configuration of an org for workflows.
 */
public class WorkflProtConf extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Only orgId is listed, and getKeyFields uses it too, so this config names no attribute beyond
	 * its key.
	 */
	private static final String[] attributeNames = {
			"orgId"
	};

	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields() {
		return "orgId";
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
