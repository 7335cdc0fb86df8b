/*
 * Keeps a past status of one user id, with the same fields as UserStatus. Neither class extends
 * the other, so copying between them has to be done field by field.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A past status of a user id.
 */
public class UserStatusHistory extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Same names in the same order as UserStatus, including modifiedBy, which has no field here.
	 */
	private static final String[] attributeNames = {
		"userIdId", "userStatusTypeId", "statusChangeDate", "statusDescription", "pinErrorCount", "confirmedBy",
		"modifiedBy"
	};

	private Long userIdId;
	private Long userStatusTypeId;
	/**
	 * The moment of that past change. The getter returns the stored Date object, not a copy.
	 */
	private Date statusChangeDate;
	private String statusDescription;
	/**
	 * This is nullable, and a null count stays null rather than being read as zero.
	 */
	private Long pinErrorCount;
	private Long confirmedBy;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Long getUserStatusTypeId()
	{
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId)
	{
		this.userStatusTypeId = userStatusTypeId;
	}

	public Date getStatusChangeDate()
	{
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate)
	{
		this.statusChangeDate = statusChangeDate;
	}

	public String getStatusDescription()
	{
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}

	public Long getPinErrorCount()
	{
		return pinErrorCount;
	}

	public void setPinErrorCount(Long pinErrorCount)
	{
		this.pinErrorCount = pinErrorCount;
	}

	public Long getConfirmedBy()
	{
		return confirmedBy;
	}

	public void setConfirmedBy(Long confirmedBy)
	{
		this.confirmedBy = confirmedBy;
	}
}
