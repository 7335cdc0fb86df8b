package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A login type a user id may use.
 */
public class UserIdLgnType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists only name, which has no field here; getName is inherited.
	 */
	private static final String[] attributeNames = { "name" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
