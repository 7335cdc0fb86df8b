package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>A portfolio that reached a status which may end it (finished, canceled, failed), with the step
 * it was in: what closures and status mails are sent for.
 */
public class FinishedPortfolio
{
	private final WorkflPortfolio portfolio;
	private final WorkflPfStep step;
	private final PortfolioStatus status;

	/**
	 * All three values are kept as given and never change afterwards.
	 */
	public FinishedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status)
	{
		this.portfolio = portfolio;
		this.step = step;
		this.status = status;
	}

	/**
	 * The list of the one portfolio, as the closure calls take it.
	 */
	public static List<FinishedPortfolio> of(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status)
	{
		// singletonList is immutable. Callers cannot add further portfolios to the returned list.
		return Collections.singletonList(new FinishedPortfolio(portfolio, step, status));
	}

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}

	public WorkflPfStep getStep()
	{
		return step;
	}

	/**
	 * The status event the portfolio reached.
	 */
	public PortfolioStatus getStatus()
	{
		return status;
	}
}
