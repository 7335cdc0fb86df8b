package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>A signer with an action pending in a step.
 */
public class StepSignerSingle extends StepSignerHolder
{
	/** The portfolio of the signer's pending action. */
	public WorkflPortfolio getFirst()
	{
		// The entry's own portfolio; a single signer has no second one.
		return getPortfolio();
	}
}
