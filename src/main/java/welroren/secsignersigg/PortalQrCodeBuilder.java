package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The address a signature's QR code leads to: the portfolio's page (PortfolioView) at the
 * server address of its org, naming the portfolio, its transaction id and the step it was signed
 * in.
 */
public class PortalQrCodeBuilder
{
	/** The path of the portfolio's QR code page below the server address. */
	static final String PORTFOLIO_VIEW_PATH = "/rest/signatureportal/v1/ui/PortfolioView";

	private final RequestContext context;

	public PortalQrCodeBuilder(RequestContext context)
	{
		this.context = context;
	}

	public UrlBuilder buildPortalUrl(Long orgId, Long stepId, WorkflPortfolio portfolio, Connection conn)
	{
		// The configured base address only goes into the log; the URL below takes its base from
		// UrlBuilder.of(orgId).
		Log.debug("QR code of portfolio " + portfolio.getId() + " step " + stepId + " at " + context.getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL));
		// A null stepId becomes the text "null" in the step parameter through String.valueOf.
		return UrlBuilder.of(orgId).path(PORTFOLIO_VIEW_PATH).addParameter("portfolio", String.valueOf(portfolio.getId()))
				.addParameter("tx", portfolio.getTransactionId()).addParameter("step", String.valueOf(stepId));
	}
}
