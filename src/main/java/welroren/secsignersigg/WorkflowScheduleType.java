package welroren.secsignersigg;

/**
 * The schedule that runs the workflows within the start and end times of the workflow config.
 */
public class WorkflowScheduleType extends ScheduleType
{
	public WorkflowScheduleType()
	{
		super("workflow");
	}
}
