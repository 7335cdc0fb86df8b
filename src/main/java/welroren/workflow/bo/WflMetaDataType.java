/*
 * Holds one metadata type's settings as nullable wrapper fields and exposes them through plain
 * accessors. The two required flags are read back as primitive booleans that treat an unset value
 * as false. defAttributes hands out a fixed list of seven attribute names, and the auditing and
 * versioning queries answer false for every instance.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A type of portfolio metadata: its data type and whether it is required.
 */
public class WflMetaDataType extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Attribute names in a fixed order. "name" has no field in this class; the other six match the
	 * fields below.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"name",
			"shortName",
			"dataType",
			"settingId",
			"required",
			"requiredForApi"
	};

	private Long orgId;
	private String shortName;
	private Long dataType;
	private Long settingId;
	private Boolean required;
	private Boolean requiredForApi;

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

	/**
	 * The name the type is given by in uploads ("metadatatypeshortname").
	 */
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getDataType() {
		return dataType;
	}

	public void setDataType(Long dataType) {
		this.dataType = dataType;
	}

	public Long getSettingId() {
		return settingId;
	}

	public void setSettingId(Long settingId) {
		this.settingId = settingId;
	}

	public boolean isRequired() {
		// A null (never set) value gives false, so only an explicit TRUE counts as required.
		return Boolean.TRUE.equals(required);
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public boolean isRequiredForApi() {
		// Same reading as isRequired: null or FALSE gives false.
		return Boolean.TRUE.equals(requiredForApi);
	}

	public void setRequiredForApi(Boolean requiredForApi) {
		this.requiredForApi = requiredForApi;
	}
}
