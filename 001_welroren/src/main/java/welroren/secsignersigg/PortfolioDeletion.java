package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The event that ends a portfolio whose documents are gone (e.g. removed by the virus scanner):
 * its status code and the reason.
 */
public class PortfolioDeletion extends PortfolioStatus
{
	private final WorkflPortfolio portfolio;

	public PortfolioDeletion(WorkflPortfolio portfolio, int status, String reason)
	{
		super(status, reason, reason, null);
		this.portfolio = portfolio;
	}

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}
}
