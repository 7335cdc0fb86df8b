/*
 * Links a registration authority to its organisation and, when emailGroupId is set, to an email
 * group; the two ids are the attributes defAttributes reports.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A registration authority of an organisation, optionally tied to an email group.
 */
public class RegistAuth extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "emailGroupId" };

	private Long orgId;
	/**
	 * Null when the authority is tied to no email group.
	 */
	private Long emailGroupId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getEmailGroupId()
	{
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId)
	{
		this.emailGroupId = emailGroupId;
	}
}
