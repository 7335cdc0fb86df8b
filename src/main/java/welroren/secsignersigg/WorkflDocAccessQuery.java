package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * <p>Data access for what the signers of template steps may do with the template documents.
 */
public class WorkflDocAccessQuery extends BaseDao<WorkflDocAccess>
{
	public WorkflDocAccessQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflDocAccess newEntity()
	{
		return new WorkflDocAccess();
	}

	/**
	 * Stores the access of a template step to a template document: a new row or the changed one.
	 *
	 * @return the stored access
	 */
	public WorkflDocAccess saveAccess(Long stepId, Long documentId, Boolean visible, Boolean signable, Connection connection)
		throws SQLException, ConfigException
	{
		// The step id and document id together form the lookup key for an existing row.
		WorkflDocAccess key = new WorkflDocAccess();
		key.setStepId(stepId);
		key.setDocumentId(documentId);
		List<WorkflDocAccess> found = find(key, connection);
		// If several rows match, only the first one is changed. When none matches, the key object
		// itself becomes the new row.
		WorkflDocAccess access = found.isEmpty() ? key : found.get(0);
		access.setVisible(visible);
		// The visible flag is written to both visible and viewable, so the two are always stored
		// equal.
		access.setViewable(visible);
		access.setSignable(signable);
		try
		{
			if (found.isEmpty())
			{
				insert(access, connection);
			}
			else
			{
				// The update is limited to the found row's id.
				WorkflDocAccess where = new WorkflDocAccess();
				where.setId(access.getId());
				update(access, where, connection);
			}
		}
		catch (QueryException e)
		{
			// A query failure is rethrown as a ConfigException that names the document.
			throw new ConfigException("Cannot store the document access of document " + documentId + ": " + e.getMessage(), e);
		}
		return access;
	}
}
