package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAccess;

/**
 * <p>Data access for the users and groups that may use a workflow template.
 */
public class WorkflAccessDao extends BaseDao<WorkflAccess>
{
	public WorkflAccessDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflAccess newEntity()
	{
		return new WorkflAccess();
	}

	/**
	 * Deletes the rows of the workflow template.
	 */
	public long deleteByParentId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		WorkflAccess pattern = new WorkflAccess();
		pattern.setWorkflowId(workflowId);
		// Every row with this workflow id is deleted. The returned value is what BaseDao.delete
		// reports.
		return delete(pattern, connection);
	}
}
