/*
 * Holds a font used for an organisation's mails: the orgId and the font style and weight as
 * strings. defAttributes also lists name, which no field declared here holds.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A font of an organisation's email theme.
 */
public class OrgThemeFont extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name", "orgId", "fontStyle", "fontWeight" };

	private Long orgId;
	/**
	 * Style and weight are free text, not checked against any list of allowed values.
	 */
	private String fontStyle;
	private String fontWeight;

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

	public String getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(String fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public String getFontWeight()
	{
		return fontWeight;
	}

	public void setFontWeight(String fontWeight)
	{
		this.fontWeight = fontWeight;
	}
}
