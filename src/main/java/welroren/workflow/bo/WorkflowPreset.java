/*
 * Holds an org's preset as nullable values: the action id and type, an options string, a
 * direct-signature flag, document type, header, hidden flag and a menu entry given by index and
 * label. Its attribute list names thirteen attributes; two of them, name and description, have no
 * field here. Validation extends the superclass checks with a length check on options only.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A preset of an org that starts a portfolio with a fixed action and options.
 */
public class WorkflowPreset extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * The order and spelling here must match the attributes used elsewhere; name and description
	 * appear in the list without fields of their own.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"name",
			"description",
			"shortName",
			"actionId",
			"actionType",
			"options",
			"directSig",
			"docTypeId",
			"header",
			"hidden",
			"menuItemIndex",
			"menuItemLabel"
	};

	private Long orgId;
	private String shortName;
	private Long actionId;
	private Long actionType;
	private String options;
	private Boolean directSig;
	private Long docTypeId;
	private String header;
	private Boolean hidden;
	private Long menuItemIndex;
	private String menuItemLabel;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// Superclass checks run first; if they throw ValidationException2, the options check is
		// never reached.
		super.validate();
		// Passes options with the limit 4000 to checkMaxLength, the only check this class adds.
		checkMaxLength("options", options, 4000);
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

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public Long getActionType() {
		return actionType;
	}

	public void setActionType(Long actionType) {
		this.actionType = actionType;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Boolean getDirectSig() {
		return directSig;
	}

	public void setDirectSig(Boolean directSig) {
		this.directSig = directSig;
	}

	public Long getDocTypeId() {
		return docTypeId;
	}

	public void setDocTypeId(Long docTypeId) {
		this.docTypeId = docTypeId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Long getMenuItemIndex() {
		return menuItemIndex;
	}

	public void setMenuItemIndex(Long menuItemIndex) {
		this.menuItemIndex = menuItemIndex;
	}

	public String getMenuItemLabel() {
		return menuItemLabel;
	}

	public void setMenuItemLabel(String menuItemLabel) {
		this.menuItemLabel = menuItemLabel;
	}
}
