package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowHistory;

/**
 * <p>Data access for the history entries of portfolios.
 */
public class WorkflowHistoryQuery extends BaseDao<WorkflowHistory>
{
	public WorkflowHistoryQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowHistory newEntity()
	{
		return new WorkflowHistory();
	}

	/**
	 * The user of the latest history entry of the step, or null.
	 */
	public Long findSignerId(Long portfolioId, Long stepId, Connection connection) throws SQLException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		pattern.setOrderBy("dateCreated DESC");
		List<WorkflowHistory> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0).getUserIdId();
	}
}
