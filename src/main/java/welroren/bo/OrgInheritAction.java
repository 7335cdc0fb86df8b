/*
 * Holds one named action of an organisation with an active flag and a value kept as text, all four
 * listed by defAttributes and each matching a field.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An action a tenant may be denied by its organisation (value "true" denies it).
 */
public class OrgInheritAction extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "actionName", "active", "value" };

	private Long orgId;
	private String actionName;
	/**
	 * active is separate from value and, being boxed, may be null.
	 */
	private Boolean active;
	/**
	 * Text rather than a Boolean: the getter returns it unparsed, so a check for "true" must
	 * compare strings.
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

	public String getActionName()
	{
		return actionName;
	}

	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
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
