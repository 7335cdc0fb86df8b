package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowObserver;

/**
 * <p>Data access for the observers of workflow templates.
 */
public class WorkflowObserverDao extends BaseDao<WorkflowObserver>
{
	public WorkflowObserverDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowObserver newEntity()
	{
		return new WorkflowObserver();
	}

	/**
	 * Deletes the rows of the workflow template.
	 */
	public long deleteByParentId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		// Only the workflow id is set on the pattern, so it alone selects which observer rows are
		// removed.
		WorkflowObserver pattern = new WorkflowObserver();
		pattern.setWorkflowId(workflowId);
		return delete(pattern, connection);
	}

	/**
	 * Stores the workflow observer: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflowObserver entity, Connection connection) throws SQLException, ConfigException
	{
		try
		{
			return insertOrUpdate(entity, connection);
		}
		catch (QueryException e)
		{
			// QueryException is rethrown as ConfigException, so callers handle only the declared
			// SQLException and ConfigException. The cause and its message are kept.
			throw new ConfigException("Cannot store the workflow observer: " + e.getMessage(), e);
		}
	}
}
