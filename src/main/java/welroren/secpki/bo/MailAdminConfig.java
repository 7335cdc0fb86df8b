/*
 * Holds only the organisation id of an organisation's mail settings, as a BaseConfig record whose
 * one attribute name is orgId.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * SMTP administration settings of an organisation.
 */
public class MailAdminConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId" };

	private Long orgId;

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
}
