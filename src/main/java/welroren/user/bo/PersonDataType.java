package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A kind of person data an org records for its users besides the fixed profile fields; an external
 * (custom) one is shown as the column "ext_&lt;id&gt;" of the sign-up forms.
 */
public class PersonDataType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "name", "external" };

	private Long orgId;
	/**
	 * A Boolean, so a row may hold null as well as true or false. Boolean.TRUE.equals treats null
	 * like false.
	 */
	private Boolean external;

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

	public Boolean getExternal()
	{
		return external;
	}

	public void setExternal(Boolean external)
	{
		this.external = external;
	}
}
