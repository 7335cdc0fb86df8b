/*
 * Creates a signer mail for a workstep, passing true, false, false as the three flags of
 * SignerMailBase.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerEmailNotifier extends SignerMailBase {
	public SignerEmailNotifier(WorkflStepSigner signer, WorkflPortfolio portfolio, WorkstepInfo workstep) {
		super(signer, portfolio, workstep, true, false, false);
	}
}
