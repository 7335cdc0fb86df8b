package welroren.secsignersigg;

/**
 * The schedule that releases the workflow locks held longer than the workflow config allows.
 */
public class WorkflowLockScheduleType extends ScheduleType
{
	public WorkflowLockScheduleType()
	{
		// The key "workflow-lock" names this schedule type to ScheduleType.
		super("workflow-lock");
	}
}
