package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAdmin;

/**
 * <p>Data access for the users and groups that may edit a workflow template.
 */
public class WorkflAdminDao extends BaseDao<WorkflAdmin>
{
	public WorkflAdminDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflAdmin newEntity()
	{
		return new WorkflAdmin();
	}

	/**
	 * Deletes the rows of the workflow template.
	 */
	public long deleteByParentId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		WorkflAdmin pattern = new WorkflAdmin();
		pattern.setWorkflowId(workflowId);
		// Every row with this workflow id is deleted. The returned value is what BaseDao.delete
		// reports.
		return delete(pattern, connection);
	}
}
