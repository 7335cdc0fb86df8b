package welroren.secsignersigg;

/**
 * <p>The template of a workflow's mail, which also tells the state of the workflow it is sent in.
 */
public class WorkflowEmailTemplate extends EmailTemplate
{
	/**
	 * The state of a workflow.
	 */
	public enum WorkflowState
	{
		RUNNING, WORKFLOW_END
	}

	WorkflowEmailTemplate(Integer typeId, String subject, String body)
	{
		super(typeId, subject, body);
	}

	/**
	 * The state follows only from the type id: a type that EmailTypes counts as workflow end gives
	 * WORKFLOW_END, every other type gives RUNNING.
	 */
	public WorkflowState getWorkflowState()
	{
		return EmailTypes.isWorkflowEnd(getTypeId()) ? WorkflowState.WORKFLOW_END : WorkflowState.RUNNING;
	}
}
