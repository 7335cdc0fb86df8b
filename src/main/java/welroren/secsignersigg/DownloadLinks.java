package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The links that download a portfolio (its ZIP file), for the mails.
 */
public final class DownloadLinks
{
	private DownloadLinks()
	{
	}

	/**
	 * The link for an external signer: it carries the signer's secret.
	 */
	public static String buildLink(WorkflPortfolio portfolio, String signerToken)
	{
		return UrlBuilder.build(UrlBuilder.getBaseUrl(portfolio.getOrgId()),
				"/rest/signatureportal/v1/SPPortfolio/" + portfolio.getId() + "/Download/ExternSecret/" + signerToken, null);
	}

	/**
	 * The link for a user of the portal in the step.
	 */
	public static String buildLink(WorkflPortfolio portfolio, Long stepId, String username)
	{
		return UrlBuilder.build(UrlBuilder.getBaseUrl(portfolio.getOrgId()),
				"/rest/signatureportal/v1/SPPortfolio/" + portfolio.getId() + "/Download/WorkflowStep/" + stepId,
				username == null ? null : "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8));
	}
}
