/*
 * Assigns one user id to one user contingent and records whether that assignment is confirmed.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The assignment of a user id to a user contingent.
 */
public class UsrCntngntAssign extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The attribute is userIdID, with a capital D, matching the field and accessor names.
	 */
	private static final String[] attributeNames = { "userContingentId", "userIdID", "confirmed" };

	private Long userContingentId;
	private Long userIdID;
	/**
	 * Being a nullable Boolean, it has three states: null, false and true. Callers must handle
	 * null before unboxing it.
	 */
	private Boolean confirmed;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserContingentId()
	{
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId)
	{
		this.userContingentId = userContingentId;
	}

	public Long getUserIdID()
	{
		return userIdID;
	}

	public void setUserIdID(Long userIdID)
	{
		this.userIdID = userIdID;
	}

	public Boolean getConfirmed()
	{
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed)
	{
		this.confirmed = confirmed;
	}
}
