package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>Data access for the steps of workflow templates.
 */
public class TemplateRepo extends BaseDao<WorkflowStep>
{
	public TemplateRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowStep newEntity()
	{
		return new WorkflowStep();
	}

	/**
	 * The steps of the workflow template in their order.
	 */
	public List<WorkflowStep> findSteps(Long workflowId, Connection connection) throws SQLException
	{
		WorkflowStep pattern = new WorkflowStep();
		pattern.setWorkflowId(workflowId);
		// Ordering by stepOrder is what gives the steps in sequence; without it the row order is
		// not fixed.
		pattern.setOrderBy("stepOrder");
		return find(pattern, connection);
	}

	/**
	 * The workflow template with the id, or null.
	 */
	public Workflow getTemplate(Long templateId, Connection connection) throws SQLException
	{
		// The template is read through a WorkflowDao that shares this repository's request and
		// database contexts.
		return new WorkflowDao(requestContext, dbContext).findById(templateId, connection);
	}
	/**
	 * Deletes the row with the id.
	 */
	public long deleteById(Long id, Connection connection) throws SQLException, ConfigException
	{
		WorkflowStep pattern = new WorkflowStep();
		pattern.setId(id);
		return delete(pattern, connection);
	}

	/**
	 * The pattern sets only the workflow id, so every step of that workflow is deleted; the result
	 * is what delete returns.
	 */
	public long deleteByWorkflowId(Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		WorkflowStep pattern = new WorkflowStep();
		pattern.setWorkflowId(workflowId);
		return delete(pattern, connection);
	}

	/**
	 * Stores the template step: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflowStep entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
