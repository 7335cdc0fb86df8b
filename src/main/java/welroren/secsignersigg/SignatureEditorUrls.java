package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The links to the signature editor page: for an external signer by the signer's secret, for a
 * user of the portal by portfolio and step.
 */
public final class SignatureEditorUrls
{
	private SignatureEditorUrls()
	{
	}

	/**
	 * The editor for the external signer's secret (the signer's step), optionally with an action.
	 *
	 * @param orgId the org whose address the link starts with (the server's for null)
	 */
	public static String build(Long orgId, String secret, String actionId)
	{
		// The secret becomes a path segment; "action" is added as a parameter only when given.
		UrlBuilder builder = UrlBuilder.of(orgId).path("/rest/signatureportal/v1/ui/SignatureEditor").path(secret);
		if (actionId != null)
		{
			builder.addParameter("action", actionId);
		}
		return builder.getBaseUrl();
	}

	/**
	 * The editor of the portfolio's step for the user.
	 */
	public static String forStep(WorkflPortfolio portfolio, Long stepId, String username)
	{
		// Example: portfolio 7 and step 3 give .../SignatureEditor/Portfolio/7/WorkflowStep/3; a
		// null step leaves the link at the portfolio.
		UrlBuilder builder = UrlBuilder.of(portfolio.getOrgId()).path("/rest/signatureportal/v1/ui/SignatureEditor/Portfolio").path(String.valueOf(portfolio.getId()));
		if (stepId != null)
		{
			builder.path("WorkflowStep").path(String.valueOf(stepId));
		}
		if (username != null)
		{
			builder.addParameter("username", username);
		}
		return builder.getBaseUrl();
	}
}
