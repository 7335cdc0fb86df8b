/*
 * Creates a signer mail for a workstep, passing false, false, true as the three flags of
 * SignerMailBase.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerWorkflowNotifier extends SignerMailBase {
	public SignerWorkflowNotifier(WorkflStepSigner signer, WorkflPortfolio portfolio, WorkstepInfo workstep) {
		super(signer, portfolio, workstep, false, false, true);
	}
}
