package welroren.secsignerext;

import welroren.workflow.bo.WorkflowStep;

/**
 * <p>The workstep a signer notification is about, e.g. the step a signer was delegated in.
 */
public interface WorkstepInfo
{
	/**
	 * The step.
	 */
	WorkflowStep getStep();
}
