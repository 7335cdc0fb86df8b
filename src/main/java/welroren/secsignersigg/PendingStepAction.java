package welroren.secsignersigg;

import welroren.secsignerext.SignerMailBase;
import welroren.secsignerext.WorkstepInfo;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The mail to a signer with an action pending in a step of the portfolio: the invitation to act
 * in the step the history entry names.
 */
public class PendingStepAction extends SignerMailBase
{
	public PendingStepAction(WorkflPortfolio portfolio, WflPfStepSigner signer, HistoryBase history)
	{
		// A history entry that is no WorkstepInfo hands null as the workstep.
		super(signer, portfolio, history instanceof WorkstepInfo ? (WorkstepInfo) history : null, false, false, false);
	}
}
