/*
 * Creates a signer mail without a workstep, passing false for all three flags.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerPlainNotifier extends SignerMailBase {
	public SignerPlainNotifier(WorkflStepSigner signer, WorkflPortfolio portfolio) {
		super(signer, portfolio, false, false, false);
	}
}
