/*
 * Holds one workflow context as a serializable bean with an org id, text labels, a menu key and
 * item label, a context index and an email group id, each read and written through plain getters
 * and setters; its attribute-name list is handed out by defAttributes, an override of BaseConfig.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A context (menu entry) that groups workflows of an org, with its mail theme.
 */
public class WorkflowContext extends BaseConfig {

	/**
	 * Fixed version id; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * The order and spelling here are exactly what defAttributes reports; name and description are
	 * listed although this class declares no fields for them.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"name",
			"description",
			"shortName",
			"organization",
			"contextIndex",
			"menuKey",
			"menuItemLabel",
			"emailGroupId"
	};

	/**
	 * The numeric fields are Long wrappers, so each can be null until set.
	 */
	private Long orgId;
	private String shortName;
	private String organization;
	private Long contextIndex;
	private String menuKey;
	private String menuItemLabel;
	private Long emailGroupId;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, not a copy, so a caller that writes into it
		// changes the list for every instance.
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public Long getContextIndex() {
		return contextIndex;
	}

	public void setContextIndex(Long contextIndex) {
		this.contextIndex = contextIndex;
	}

	public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String menuKey) {
		this.menuKey = menuKey;
	}

	public String getMenuItemLabel() {
		return menuItemLabel;
	}

	public void setMenuItemLabel(String menuItemLabel) {
		this.menuItemLabel = menuItemLabel;
	}

	public Long getEmailGroupId() {
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId) {
		this.emailGroupId = emailGroupId;
	}
}
