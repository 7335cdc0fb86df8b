/*
 * Carries an organisation id and an on/off flag for its contact directory, with plain accessors,
 * and overrides getKeyFields so that orgId alone is the key.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The contact directory settings of an organisation.
 */
public class ContactDirConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "active" };

	private Long orgId;
	/**
	 * A Boolean wrapper, so null is a third state beside true and false, and unboxing a null in a
	 * condition throws NullPointerException.
	 */
	private Boolean active;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields()
	{
		return "orgId";
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}
}
