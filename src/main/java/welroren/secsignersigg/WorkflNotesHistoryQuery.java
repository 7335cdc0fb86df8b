package welroren.secsignersigg;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * <p>Data access for the earlier notes of portfolios.
 */
public class WorkflNotesHistoryQuery extends BaseDao<WorkflNotesHistory>
{
	/**
	 * Passes the request and database context unchanged to the base class.
	 */
	public WorkflNotesHistoryQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflNotesHistory newEntity()
	{
		return new WorkflNotesHistory();
	}
}
