package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * <p>Data access for the template documents of workflow templates.
 */
public class WorkflDocTmpltQuery extends BaseDao<WorkflDocTmplt>
{
	public WorkflDocTmpltQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflDocTmplt newEntity()
	{
		return new WorkflDocTmplt();
	}

	/**
	 * A pattern whose set fields name the columns of a template document read without its content
	 * (see {@link BaseConfig#setFilter}).
	 */
	public static WorkflDocTmplt createFilter()
	{
		WorkflDocTmplt filter = new WorkflDocTmplt();
		// Every field set here, whatever its value, marks its column for selection; the document
		// content is left unset so it stays out of the read.
		filter.setName("");
		filter.setWorkflowId(0L);
		filter.setDocStoredFileName("");
		return filter;
	}

	/**
	 * The template documents of the workflow in their order; without their content unless asked
	 * for.
	 */
	public List<WorkflDocTmplt> findByWorkflowId(Long workflowId, boolean withDocuments, Connection connection) throws SQLException
	{
		WorkflDocTmplt pattern = new WorkflDocTmplt();
		pattern.setWorkflowId(workflowId);
		// Sorting by workflowDocIndex returns the templates in the workflow's own order.
		pattern.setOrderBy("workflowDocIndex");
		List<WorkflDocTmplt> templates = find(pattern, connection);
		if (!withDocuments)
		{
			// The content is still read by the query and only cleared afterwards, so this keeps it
			// out of the returned objects without saving the read.
			templates.forEach(t -> t.setDocument(null));
		}
		return templates;
	}
}
