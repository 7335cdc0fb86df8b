package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A mail inbox of an org: the address whose incoming mails start workflows of a template.
 */
public class MailInbox extends BaseConfig {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Attribute names for BaseConfig; each must match a field name, so rename a field and its
	 * entry together.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"address"
	};

	private Long orgId;
	private String address;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
