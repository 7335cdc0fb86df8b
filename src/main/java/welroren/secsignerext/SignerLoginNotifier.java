/*
 * Creates a signer mail without a workstep, passing false, true, false as the three flags.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerLoginNotifier extends SignerMailBase {
	public SignerLoginNotifier(WorkflStepSigner signer, WorkflPortfolio portfolio) {
		super(signer, portfolio, false, true, false);
	}
}
