/*
 * Holds an organisation id and a retention period in days as a BaseConfig record of two
 * attributes.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Remote signature history settings of an organisation.
 */
public class RemSigHstryConf extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "retentionDays" };

	private Long orgId;
	/**
	 * Null when not set; the value is taken as given, with no range check.
	 */
	private Integer retentionDays;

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

	public Integer getRetentionDays()
	{
		return retentionDays;
	}

	public void setRetentionDays(Integer retentionDays)
	{
		this.retentionDays = retentionDays;
	}
}
