package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The event that ends a portfolio whose documents are gone (e.g. removed by the virus scanner):
 * its status code and the reason.
 */
public class PortfolioDeletion extends PortfolioCancel
{
	/**
	 * A test for PortfolioCancel also matches a deletion, so test for this type first.
	 */
	public PortfolioDeletion(WorkflPortfolio portfolio, int status, String reason)
	{
		super(portfolio, status, reason);
	}
}
