package welroren.secsignersigg;

/**
 * The schedule that deletes the workflow history older than the workflow config keeps it.
 */
public class WorkflowHistoryScheduleType extends ScheduleType
{
	public WorkflowHistoryScheduleType()
	{
		// The key "workflow-history" names this schedule type to ScheduleType.
		super("workflow-history");
	}
}
