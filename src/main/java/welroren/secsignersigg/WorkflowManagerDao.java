package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowManager;

/**
 * <p>Data access for the managers of workflow templates.
 */
public class WorkflowManagerDao extends BaseDao<WorkflowManager>
{
	/**
	 * Gets its context objects from the caller and hands them unchanged to BaseDao.
	 */
	public WorkflowManagerDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowManager newEntity()
	{
		return new WorkflowManager();
	}

	/**
	 * Deletes the rows of the workflow template.
	 */
	public long deleteByParentId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		// Only the workflow id is set on the pattern, so it alone selects which manager rows are
		// removed.
		WorkflowManager pattern = new WorkflowManager();
		pattern.setWorkflowId(workflowId);
		return delete(pattern, connection);
	}
}
