package welroren.secsignersigg;

import java.util.MissingResourceException;

/**
 * <p>The texts of approvals and signature requirements in a mail's language, from the message texts
 * ("approval.&lt;type&gt;", "requirement.&lt;id&gt;") of the workflow's org.
 */
public final class ApprovalTexts
{
	private ApprovalTexts()
	{
	}

	/**
	 * The text of the portfolio approval type; its name if there is no text.
	 */
	public static String approvalText(int approvalType, String language, Long orgId)
	{
		return text("approval." + approvalType, language, orgId, ApprovalTypes.nameOf(approvalType));
	}

	/**
	 * The text of the signature approval requirement (what the signer does, e.g. "Sign"); the
	 * method's name if there is no text.
	 */
	public static String requirementText(int requirementId, String language, Long orgId)
	{
		// Requirement ids use ApprovalTextUtil's method numbers, so 3 falls back to "sms".
		return text("requirement." + requirementId, language, orgId, ApprovalTextUtil.getMethodName(requirementId));
	}

	private static String text(String key, String language, Long orgId, String fallback)
	{
		try
		{
			// Only a missing key uses the fallback; other failures propagate.
			return RequestContext.current().getMessageSource(orgId).getMessage(key, language);
		}
		catch (MissingResourceException e)
		{
			return fallback;
		}
	}
}
