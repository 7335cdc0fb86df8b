package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.Workflow;

/**
 * <p>Finds the document types of an org by name: the document patterns of its workflows.
 */
public class DocumentTypeChecker
{
	private final RequestContext requestContext;
	private final DbContext dbContext;

	public DocumentTypeChecker(RequestContext requestContext, DbContext dbContext)
	{
		this.requestContext = requestContext;
		this.dbContext = dbContext;
	}

	/**
	 * The document pattern of the name of a workflow of the org, or null if the org has none.
	 */
	public WorkflDocPattern findDocumentType(String name, Long orgId, Connection connection) throws ConfigException
	{
		// The pattern serves only as a query by name.
		WorkflDocPattern pattern = new WorkflDocPattern();
		pattern.setName(name);
		WorkflowDao workflows = new WorkflowDao(requestContext, dbContext);
		try
		{
			for (WorkflDocPattern found : new DocumentPatternDao(requestContext, dbContext).find(pattern, connection))
			{
				Workflow workflow = found.getWorkflowId() == null ? null : workflows.findById(found.getWorkflowId(), connection);
				// The first pattern of a workflow of the org wins. Patterns without a workflow, or
				// whose workflow is not found, are skipped, and a null org always yields null.
				if (workflow != null && orgId != null && orgId.equals(workflow.getOrgId()))
				{
					return found;
				}
			}
		}
		catch (SQLException e)
		{
			// Database errors are reported as ConfigException, with the SQLException as the cause.
			throw new ConfigException("Cannot read the document types of org " + orgId + ": " + e.getMessage(), e);
		}
		return null;
	}
}
