package welroren.secsignersigg;

import welroren.workflow.bo.Workflow;

/**
 * <p>Data access for workflow templates.
 */
public class WorkflowDao extends BaseDao<Workflow>
{
	public WorkflowDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Workflow newEntity()
	{
		return new Workflow();
	}

	/**
	 * A workflow for storing changes by the user.
	 */
	public static Workflow newWorkflow(Long modifiedBy, Long userId)
	{
		Workflow workflow = new Workflow();
		workflow.setModifiedBy(modifiedBy);
		workflow.setUserId(userId);
		return workflow;
	}

	/**
	 * Whether the user created the workflow.
	 */
	public static boolean isCreator(Long userId, Workflow workflow)
	{
		return userId != null && workflow != null && userId.equals(workflow.getUserId());
	}
}
