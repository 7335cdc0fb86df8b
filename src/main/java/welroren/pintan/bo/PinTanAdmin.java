/*
 * Holds an organisation's PIN/TAN settings, its id and a PIN maximum age in minutes, as plain
 * properties whose names defAttributes returns to BaseConfig.
 */
package welroren.pintan.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * PIN/TAN settings of an organisation.
 */
public class PinTanAdmin extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "pinMaxAgeMinutes" };

	private Long orgId;
	/**
	 * A boxed Long, so an unset maximum age stays null rather than zero.
	 */
	private Long pinMaxAgeMinutes;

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

	public Long getPinMaxAgeMinutes()
	{
		return pinMaxAgeMinutes;
	}

	public void setPinMaxAgeMinutes(Long pinMaxAgeMinutes)
	{
		this.pinMaxAgeMinutes = pinMaxAgeMinutes;
	}
}
