/*
 * Holds the link between an organisation and a schedule by their ids, with free text extra data
 * and an active flag, all four listed by defAttributes.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A scheduled job of an organisation, found by its type's extra data and started or stopped by id.
 */
public class OrgSchedule extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "scheduleId", "extraData", "active" };

	private Long orgId;
	/**
	 * Refers to a schedule by id only; SchedulePeriod also holds a scheduleId.
	 */
	private Long scheduleId;
	/**
	 * Plain text with no parsing here, so finding a schedule by it means matching the string.
	 */
	private String extraData;
	/**
	 * A boxed Boolean that may be null.
	 */
	private Boolean active;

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

	public Long getScheduleId()
	{
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public String getExtraData()
	{
		return extraData;
	}

	public void setExtraData(String extraData)
	{
		this.extraData = extraData;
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
