package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The event that ends a portfolio before its signers are done (e.g. because it is deleted): its
 * status code and the reason.
 */
public class PortfolioCancel extends PortfolioStatus
{
	private final WorkflPortfolio portfolio;

	public PortfolioCancel(WorkflPortfolio portfolio, int status, String reason)
	{
		// The reason fills both text arguments of the status. The last argument stays null.
		super(status, reason, reason, null);
		this.portfolio = portfolio;
	}

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}
}
