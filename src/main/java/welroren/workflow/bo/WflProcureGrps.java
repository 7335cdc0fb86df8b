/*
 * Pairs a procuration pattern id with a generic user group id, one link per instance. The
 * attribute list names exactly these two fields, and auditing and versioning are answered false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A generic user group that may sign with a procuration pattern.
 */
public class WflProcureGrps extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"wflProcurePttrnId",
			"genericUserGroupId"
	};

	/**
	 * This is the id of the procuration pattern the group is linked to. Nothing in this class
	 * checks either id.
	 */
	private Long wflProcurePttrnId;
	private Long genericUserGroupId;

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

	public Long getWflProcurePttrnId() {
		return wflProcurePttrnId;
	}

	public void setWflProcurePttrnId(Long wflProcurePttrnId) {
		this.wflProcurePttrnId = wflProcurePttrnId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
