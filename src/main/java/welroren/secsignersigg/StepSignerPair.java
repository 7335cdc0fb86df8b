package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>A delegation in a step: the signer who delegated and the signer added for him (the signer
 * the entry is about). The pending action and the notice of the delegation are both of the
 * entry's portfolio.
 */
public class StepSignerPair extends StepSignerHolder
{
	private WflPfStepSigner originalSigner;

	public WflPfStepSigner getOriginalSigner()
	{
		return originalSigner;
	}

	public void setOriginalSigner(WflPfStepSigner originalSigner)
	{
		this.originalSigner = originalSigner;
	}

	public void setNewSigner(WflPfStepSigner newSigner)
	{
		// The new signer is the entry's signer, held by the base class.
		setSigner(newSigner);
	}

	/** The portfolio of the new signer's pending action. */
	public WorkflPortfolio getFirst()
	{
		// Both getFirst and getSecond give the same portfolio, the entry's.
		return getPortfolio();
	}

	/** The portfolio the new signer is given notice of. */
	public WorkflPortfolio getSecond()
	{
		return getPortfolio();
	}

	@Override
	public String toString()
	{
		// Shown as "original -> new signer and entry".
		return nameOf(originalSigner) + " -> " + super.toString();
	}
}
