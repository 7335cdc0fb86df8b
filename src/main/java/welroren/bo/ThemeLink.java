package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A link of an org's theme that its pages load (an HTML link element: its rel, e.g. "stylesheet"
 * for the org's custom layout or "icon", and its href), for one language or, without one, for all.
 */
public class ThemeLink extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The names defAttributes reports, one per field and in field order.
	 */
	private static final String[] attributeNames = { "orgId", "language", "rel", "href" };

	private Long orgId;
	private String language;
	/**
	 * Any rel string is stored; nothing here limits it to the values named above.
	 */
	private String rel;
	private String href;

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

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getRel()
	{
		return rel;
	}

	public void setRel(String rel)
	{
		this.rel = rel;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}
}
