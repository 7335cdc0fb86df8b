package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;

/**
 * <p>The texts of workflow action types ("actiontype.&lt;id&gt;") and signature approval types
 * ("requirement.&lt;id&gt;") in the language of the session's user (English for an anonymous
 * session or a user without a language).
 */
public final class ActionTextUtil
{
	private ActionTextUtil()
	{
	}

	/** The name of the workflow action type, e.g. "qualified signature". */
	public static String getActionType(int actionTypeId, ApplicationSession session, boolean anonymous)
	{
		// For id 7 the message key is "actiontype.7".
		return getText("actiontype." + actionTypeId, session, anonymous);
	}

	/** The text of the signature approval type, e.g. "sign with a code sent by SMS". */
	public static String getSigType(int sigApprovalId, ApplicationSession session, boolean anonymous)
	{
		return getText("requirement." + sigApprovalId, session, anonymous);
	}

	private static String getText(String key, ApplicationSession session, boolean anonymous)
	{
		// An anonymous call, no session or a logged-out session all use the default language.
		SecSignID user = anonymous || session == null || !session.isLoggedIn() ? null : session.getLoggedInSecSignId();
		// A user without a language also gets "en".
		String language = user != null && user.getLanguage() != null ? user.getLanguage() : "en";
		// Texts come from the org's message source; without a session the org id passed is null.
		return RequestContext.current().getMessageSource(session == null ? null : session.getOrgId()).getMessage(key, language);
	}
}
