/*
 * Keeps one user status type, whose only listed attribute is name, and this class declares no
 * field for name.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A type of user status.
 */
public class UserStatusType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
