package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * <p>Data access for the documents of portfolio history entries.
 */
public class WorkflDocHistoryQuery extends BaseDao<WorkflDocHistory>
{
	/**
	 * Passes the request and database context unchanged to the base class.
	 */
	public WorkflDocHistoryQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflDocHistory newEntity()
	{
		return new WorkflDocHistory();
	}
}
