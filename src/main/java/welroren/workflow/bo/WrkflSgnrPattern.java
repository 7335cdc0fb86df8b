/*
 * Ties a named pattern to an org and a workflow step, with a signer type code and an externalOnly
 * flag, all nullable wrappers; name is in the attribute list but has no field here. It only stores
 * these values and reports false for isAuditable and isVersioned.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A signer pattern of a workflow step: the signer type a placeholder stands for.
 */
public class WrkflSgnrPattern extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"orgId",
			"stepId",
			"name",
			"signerType",
			"externalOnly"
	};

	private Long orgId;
	private Long stepId;
	private Long signerType;
	/**
	 * A Boolean, so an unset value is null rather than false, and unboxing it then throws.
	 */
	private Boolean externalOnly;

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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getSignerType() {
		return signerType;
	}

	public void setSignerType(Long signerType) {
		this.signerType = signerType;
	}

	public Boolean getExternalOnly() {
		return externalOnly;
	}

	public void setExternalOnly(Boolean externalOnly) {
		this.externalOnly = externalOnly;
	}
}
