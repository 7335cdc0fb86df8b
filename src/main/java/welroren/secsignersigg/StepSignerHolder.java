package welroren.secsignersigg;

import welroren.secsignerext.WorkstepInfo;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>A step and its signer, as a history entry records them (e.g. the step added for a delegate).
 */
public class StepSignerHolder extends HistoryBase implements WorkstepInfo
{
	private WorkflPfStep step;

	@Override
	public WorkflowStep getStep()
	{
		// The portfolio step is returned as the WorkflowStep that WorkstepInfo asks for.
		return step;
	}

	public void setStep(WorkflPfStep step)
	{
		this.step = step;
	}

	@Override
	public String toString()
	{
		// Without a step, only the base text is shown, with no prefix.
		return (step == null ? "" : "step " + step.getId() + ": ") + super.toString();
	}
}
