package welroren.secsignersigg;

/**
 * The schedule that reminds the signers of open workflows at the workflow config's interval.
 */
public class WorkflowReminderScheduleType extends ScheduleType
{
	public WorkflowReminderScheduleType()
	{
		// The runner tells reminder schedules from lock schedules by this type's extra data.
		super("workflow-reminder");
	}
}
