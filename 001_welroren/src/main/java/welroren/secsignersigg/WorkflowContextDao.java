package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowContext;

/**
 * <p>Data access for the workflow contexts of orgs.
 */
public class WorkflowContextDao extends BaseDao<WorkflowContext>
{
	public WorkflowContextDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowContext newEntity()
	{
		return new WorkflowContext();
	}
}
