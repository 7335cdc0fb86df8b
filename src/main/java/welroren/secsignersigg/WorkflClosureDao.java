/*
 * Finds and deletes the closure rows of a workflow template. Each method builds a pattern whose
 * only set field is the workflow id and hands it to the base find or delete.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflClosure;

/**
 * <p>Data access for the closures (end-of-workflow mails) of workflow templates.
 */
public class WorkflClosureDao extends BaseDao<WorkflClosure>
{
	public WorkflClosureDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflClosure newEntity()
	{
		return new WorkflClosure();
	}

	public List<WorkflClosure> findByWorkflowId(Long workflowId, Connection connection) throws SQLException
	{
		WorkflClosure pattern = new WorkflClosure();
		pattern.setWorkflowId(workflowId);
		return find(pattern, connection);
	}

	/**
	 * Uses the same workflow-id pattern as findByWorkflowId and returns the count that the base
	 * delete gives.
	 */
	public long deleteByWorkflowId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		WorkflClosure pattern = new WorkflClosure();
		pattern.setWorkflowId(workflowId);
		return delete(pattern, connection);
	}
}
