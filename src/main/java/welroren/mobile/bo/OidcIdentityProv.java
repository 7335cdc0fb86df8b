/*
 * Ties an OpenID Connect identity provider to an organisation by a nullable orgId and keeps its
 * base URL as given; the setter neither checks nor normalises it.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An OpenID Connect identity provider.
 */
public class OidcIdentityProv extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "name", "baseUrl" };

	private Long orgId;
	private String baseUrl;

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

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
}
