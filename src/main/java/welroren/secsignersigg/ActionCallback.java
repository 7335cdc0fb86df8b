package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * One kind of action (a mail rule) that the {@link ActionProcessor} decides for users: the
 * callback names its action type and tells whether the action applies to a user under the
 * current settings of the user's org.
 */
public interface ActionCallback
{
	/**
	 * The name of the action type, e.g. "SmtpSign".
	 */
	String getActionName();

	/**
	 * Whether the action applies to the user.
	 *
	 * @throws Exception if the settings or the user's data cannot be read; the user's stored state
	 *         then stays as it was
	 */
	boolean appliesTo(UserId user) throws Exception;
}
