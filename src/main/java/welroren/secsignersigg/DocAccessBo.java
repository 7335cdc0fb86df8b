package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * <p>Data access for what the signers of portfolio steps may do with the portfolio documents.
 */
public class DocAccessBo extends BaseDao<WorkflPfDocAccess>
{
	public DocAccessBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfDocAccess newEntity()
	{
		return new WorkflPfDocAccess();
	}

	public List<WorkflPfDocAccess> getDocAccesses(Long portfolioId, Long pfStepId, Connection connection) throws SQLException
	{
		WorkflPfDocAccess pattern = new WorkflPfDocAccess();
		pattern.setPortfolioId(portfolioId);
		pattern.setPfStepId(pfStepId);
		return find(pattern, connection);
	}

	/**
	 * Stores the access of a step to a document: a new row, or the existing one, changed only
	 * when overwrite is set.
	 *
	 * @return the stored access
	 */
	public WorkflPfDocAccess saveAccess(Long portfolioId, Long pfStepId, Long documentId, Boolean visible, Boolean signable,
		boolean overwrite, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfDocAccess key = new WorkflPfDocAccess();
		key.setPortfolioId(portfolioId);
		key.setPfStepId(pfStepId);
		key.setDocumentId(documentId);
		List<WorkflPfDocAccess> found = find(key, connection);
		WorkflPfDocAccess access = found.isEmpty() ? key : found.get(0);
		if (!found.isEmpty() && !overwrite)
		{
			return access;
		}
		access.setVisible(visible);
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
				WorkflPfDocAccess where = new WorkflPfDocAccess();
				where.setId(access.getId());
				update(access, where, connection);
			}
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot store the document access of document " + documentId + ": " + e.getMessage(), e);
		}
		return access;
	}
}
