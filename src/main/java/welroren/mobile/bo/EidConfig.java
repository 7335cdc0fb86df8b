/*
 * Holds one organisation's eID choice as a numeric active type plus two base URLs, all nullable
 * and set and read as given, and reports the four names through defAttributes.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The eID settings of an organisation: the active flow (1 TCToken, 2 alternate) and its URLs.
 */
public class EidConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "activeType", "baseUrl", "alternateBaseUrl" };

	private Long orgId;
	/**
	 * Held as a Long carrying the codes from the class comment; the setter accepts any value, null
	 * and codes other than 1 and 2 included.
	 */
	private Long activeType;
	private String baseUrl;
	private String alternateBaseUrl;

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

	public Long getActiveType()
	{
		return activeType;
	}

	public void setActiveType(Long activeType)
	{
		this.activeType = activeType;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String getAlternateBaseUrl()
	{
		return alternateBaseUrl;
	}

	public void setAlternateBaseUrl(String alternateBaseUrl)
	{
		this.alternateBaseUrl = alternateBaseUrl;
	}
}
