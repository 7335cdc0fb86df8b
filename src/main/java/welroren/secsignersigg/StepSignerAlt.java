package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>An alternative signer of a step (one of several of whom one acts), with an action pending.
 */
public class StepSignerAlt extends StepSignerHolder
{
	/** The portfolio of the alternative signer's pending action. */
	public WorkflPortfolio getSecond()
	{
		// The entry's own portfolio, named to match the other holders' getSecond.
		return getPortfolio();
	}
}
