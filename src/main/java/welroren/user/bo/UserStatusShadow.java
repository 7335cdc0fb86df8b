/*
 * Keeps a copy of a user status together with who created the copy, when, and under which org. Its
 * stored fields are those of UserStatus plus three shadow fields. Two transient SecSignID
 * references let a caller attach the identity that made the change and the identity that was
 * affected, once the row has been loaded.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BaseConfig;

/**
 * A copy of a user status kept when it was changed, with who changed it.
 */
public class UserStatusShadow extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The first seven names match UserStatus. shadowCreatedBy, shadowDateCreated and shadowOrgId
	 * follow them, and modifiedBy has no field here.
	 */
	private static final String[] attributeNames = {
		"userIdId", "userStatusTypeId", "statusChangeDate", "statusDescription", "pinErrorCount", "confirmedBy",
		"modifiedBy", "shadowCreatedBy", "shadowDateCreated", "shadowOrgId"
	};

	private Long userIdId;
	private Long userStatusTypeId;
	private Date statusChangeDate;
	private String statusDescription;
	private Long pinErrorCount;
	private Long confirmedBy;
	/**
	 * These three fields describe the shadow copy itself and are separate from the copied status
	 * fields above.
	 */
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	/**
	 * Transient, so Java serialization drops it and a deserialized shadow has it as null. It is
	 * also absent from attributeNames, so it is not a stored attribute.
	 */
	private transient SecSignID secSignId;
	/**
	 * Follows the same rules as secSignId: it is transient, absent from attributeNames, and null
	 * until a caller sets it.
	 */
	private transient SecSignID affectedSecSignId;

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

	public Long getShadowCreatedBy()
	{
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(Long shadowCreatedBy)
	{
		this.shadowCreatedBy = shadowCreatedBy;
	}

	/**
	 * Returns the stored Date object itself, so a change made through it shows up in this shadow.
	 */
	public Date getShadowDateCreated()
	{
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated)
	{
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getShadowOrgId()
	{
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId)
	{
		this.shadowOrgId = shadowOrgId;
	}

	/**
	 * The SecSign ID that made the change, when loaded; not a column.
	 */
	public SecSignID getSecSignId()
	{
		// Returns null unless setSecSignId has been called on this instance.
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId)
	{
		this.secSignId = secSignId;
	}

	/**
	 * The SecSign ID whose status changed, when loaded; not a column.
	 */
	public SecSignID getAffectedSecSignId()
	{
		return affectedSecSignId;
	}

	public void setAffectedSecSignId(SecSignID affectedSecSignId)
	{
		this.affectedSecSignId = affectedSecSignId;
	}
}
