package welroren.secsignersigg;

import welroren.workflow.bo.WorkflApprovData;

/**
 * <p>Data access for the values of portfolio approvals.
 */
public class ApprovalDataDao extends BaseDao<WorkflApprovData>
{
	public ApprovalDataDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflApprovData newEntity()
	{
		// Each call returns a new, empty row.
		return new WorkflApprovData();
	}
}
