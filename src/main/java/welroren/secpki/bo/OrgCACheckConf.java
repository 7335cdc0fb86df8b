/*
 * Links an organisation to a trusted CA with a check type, stored as a BaseConfig record of three
 * attributes with plain getters and setters.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * How an organisation checks certificates of a trusted CA.
 */
public class OrgCACheckConf extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "trustedCAId", "checkType" };

	private Long orgId;
	private Long trustedCAId;
	/**
	 * Boxed; no check type values are defined or checked here, and null means unset.
	 */
	private Integer checkType;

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

	public Long getTrustedCAId()
	{
		return trustedCAId;
	}

	public void setTrustedCAId(Long trustedCAId)
	{
		this.trustedCAId = trustedCAId;
	}

	public Integer getCheckType()
	{
		return checkType;
	}

	public void setCheckType(Integer checkType)
	{
		this.checkType = checkType;
	}
}
