/*
 * Holds one inheritance setting of an organisation: the config name, a numeric inheritance type,
 * visible, editable and hasCopy flags, and a field name with its value as text. defAttributes
 * lists all eight names, each matching a field declared here. The class stores and returns these
 * values without checking or converting them.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * How an organisation's tenants inherit one config type, and inherited field values (configField = "type.attribute").
 */
public class OrgInheritConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "configName", "inheritanceType", "visible", "editable", "hasCopy", "configField", "value" };

	private Long orgId;
	private String configName;
	/**
	 * A Long code whose values this class does not define or check.
	 */
	private Long inheritanceType;
	/**
	 * visible, editable and hasCopy are boxed Booleans and may each be null.
	 */
	private Boolean visible;
	private Boolean editable;
	private Boolean hasCopy;
	/**
	 * One string holds both parts; nothing here splits it at the dot, so callers do that.
	 */
	private String configField;
	/**
	 * Kept as text whatever the type of the inherited field; callers convert it to the field's
	 * type.
	 */
	private String value;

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

	public String getConfigName()
	{
		return configName;
	}

	public void setConfigName(String configName)
	{
		this.configName = configName;
	}

	public Long getInheritanceType()
	{
		return inheritanceType;
	}

	public void setInheritanceType(Long inheritanceType)
	{
		this.inheritanceType = inheritanceType;
	}

	public Boolean getVisible()
	{
		return visible;
	}

	public void setVisible(Boolean visible)
	{
		this.visible = visible;
	}

	public Boolean getEditable()
	{
		return editable;
	}

	public void setEditable(Boolean editable)
	{
		this.editable = editable;
	}

	public Boolean getHasCopy()
	{
		return hasCopy;
	}

	public void setHasCopy(Boolean hasCopy)
	{
		this.hasCopy = hasCopy;
	}

	public String getConfigField()
	{
		return configField;
	}

	public void setConfigField(String configField)
	{
		this.configField = configField;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
