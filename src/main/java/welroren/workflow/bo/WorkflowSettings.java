/*
 * Holds one org's workflow setting as an org id and a string value; name and dateChanged are in
 * the attribute list but have no field here. Validation adds a limit of 4000 on value after the
 * superclass checks, and the class reports false for both isAuditable and isVersioned.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A workflow setting of an org: a named value that overrides the WorkflowConf column of that name.
 */
public class WorkflowSettings extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"orgId",
			"name",
			"value",
			"dateChanged"
	};

	private Long orgId;
	private String value;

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

	@Override
	public void validate() throws ValidationException2 {
		super.validate();
		// Reached only when super.validate returns without throwing.
		checkMaxLength("value", value, 4000);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
