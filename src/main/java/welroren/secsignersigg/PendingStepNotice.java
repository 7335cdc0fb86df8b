package welroren.secsignersigg;

import welroren.secsignerext.SignerMailBase;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The notice to a signer about a step of the portfolio (for a signer marked to be informed: the
 * notice about the step, else the invitation).
 */
public class PendingStepNotice extends SignerMailBase
{
	public PendingStepNotice(WorkflPortfolio portfolio, WflPfStepSigner signer)
	{
		// Unlike PendingStepAction, no workstep is handed to the base class.
		super(signer, portfolio, false, false, false);
	}
}
