/*
 * Holds an organisation's short name, parent id and LTA connection id; defAttributes also lists
 * name, which no field declared here holds.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Organisation or tenant; a tenant's parentId names the organisation it belongs to.
 */
public class Org extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name", "shortName", "parentId", "ltaConnectionId" };

	private String shortName;
	/**
	 * A null parentId is stored and returned unchanged; this class draws no conclusion from it.
	 */
	private Long parentId;
	/**
	 * Held as a String, unlike the Long ids elsewhere in this class.
	 */
	private String ltaConnectionId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public void setParentId(Long parentId)
	{
		this.parentId = parentId;
	}

	public String getLtaConnectionId()
	{
		return ltaConnectionId;
	}

	public void setLtaConnectionId(String ltaConnectionId)
	{
		this.ltaConnectionId = ltaConnectionId;
	}
}
