package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A kind of action the server runs for its users (e.g. "SmtpSign"), named by the action's callback.
 */
public class ActionType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name is the only attribute this type reports through defAttributes.
	 */
	private static final String[] attributeNames = { "name" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
