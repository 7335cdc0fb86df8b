package welroren.secsignersigg;

/**
 * The schedule that expires the workflow signatures and reminds of their expiry.
 */
public class WorkflowSignatureScheduleType extends ScheduleType
{
	public WorkflowSignatureScheduleType()
	{
		super("workflow-signature");
	}
}
