package welroren.secsignersigg;

import java.util.Map;

import welroren.bo.OrgInheritAction;

/**
 * <p>Whether a tenant may use one action of its organisation (e.g. "SignUp"): the action's name and
 * its enabled flag.
 */
public class InheritedActionTO
{
	private String actionName;
	private boolean enabled;

	public static InheritedActionTO fromAction(OrgInheritAction action)
	{
		InheritedActionTO to = new InheritedActionTO();
		to.actionName = action.getActionName();
		// The action counts as enabled if either its active flag is set or its stored value reads
		// "true", as createAction writes it. Any other value, "null" included, adds nothing.
		to.enabled = BeanMapper.isTrue(action.getActive()) || Boolean.parseBoolean(action.getValue());
		return to;
	}

	/**
	 * The action's setting from a REST request: the action's name and its values ("enabled").
	 */
	public static InheritedActionTO fromMap(String actionName, Map<String, Object> values)
	{
		InheritedActionTO to = new InheritedActionTO();
		to.actionName = actionName;
		to.enabled = BeanMapper.isTrue(values.get("enabled"));
		return to;
	}

	public String getActionName()
	{
		return actionName;
	}

	/**
	 * This boxes the primitive flag, so the result is never null.
	 */
	public Boolean getEnabled()
	{
		return enabled;
	}
}
