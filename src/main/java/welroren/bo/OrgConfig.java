/*
 * Holds the settings of one organisation, keyed by orgId: its base URL, a flag on the uniqueness
 * of ids across org and tenants, and the ids of the email logo and font. defAttributes returns the
 * five names, each matching a field declared here.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Per-organisation settings: base URL, tenant id uniqueness, default email logo and font.
 */
public class OrgConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "baseUrl", "uniqueIdsOrgTenants", "emailLogoId", "emailFontId" };

	private Long orgId;
	/**
	 * Stored as given, with no URL parsing or trailing slash handling in this class.
	 */
	private String baseUrl;
	/**
	 * A boxed Boolean, so it can be null as well as true or false; the getter returns it
	 * unchanged.
	 */
	private Boolean uniqueIdsOrgTenants;
	/**
	 * EMailGroup has fields with the same two names, one pair per group; these belong to the
	 * organisation.
	 */
	private Long emailLogoId;
	private Long emailFontId;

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

	public Boolean getUniqueIdsOrgTenants()
	{
		return uniqueIdsOrgTenants;
	}

	public void setUniqueIdsOrgTenants(Boolean uniqueIdsOrgTenants)
	{
		this.uniqueIdsOrgTenants = uniqueIdsOrgTenants;
	}

	public Long getEmailLogoId()
	{
		return emailLogoId;
	}

	public void setEmailLogoId(Long emailLogoId)
	{
		this.emailLogoId = emailLogoId;
	}

	public Long getEmailFontId()
	{
		return emailFontId;
	}

	public void setEmailFontId(Long emailFontId)
	{
		this.emailFontId = emailFontId;
	}
}
