/*
 * Grants one organisation access to one trusted CA by linking their two ids; either id is null
 * until set.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Gives an organisation access to a trusted CA.
 */
public class TrustedCAAccess extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Returned as is by defAttributes and shared by all instances.
	 */
	private static final String[] attributeNames = { "orgId", "trustedCAId" };

	private Long orgId;
	private Long trustedCAId;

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
}
