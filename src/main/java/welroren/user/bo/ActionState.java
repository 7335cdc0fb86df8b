package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The state of an action for one user: whether it applies to the user under the current settings
 * of the user's org, as last decided at dateChanged.
 */
public class ActionState extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each entry is spelled exactly as its field, such as userIdId.
	 */
	private static final String[] attributeNames = { "actionTypeId", "userIdId", "active", "dateChanged" };

	private Long actionTypeId;
	private Long userIdId;
	/**
	 * A Boolean, so null stays apart from false. Unboxing a null throws NullPointerException, so
	 * read it with Boolean.TRUE.equals.
	 */
	private Boolean active;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getActionTypeId()
	{
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId)
	{
		this.actionTypeId = actionTypeId;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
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
