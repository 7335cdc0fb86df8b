package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * <p>Data access for the documents portfolio steps ask their signers to upload.
 */
public class UploadedDocBo extends BaseDao<WorkflPfUpldDoc>
{
	public UploadedDocBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfUpldDoc newEntity()
	{
		return new WorkflPfUpldDoc();
	}

	public List<WorkflPfUpldDoc> getUploadedDocs(Long portfolioId, Connection connection) throws SQLException
	{
		// The pattern carries only the portfolio id.
		WorkflPfUpldDoc pattern = new WorkflPfUpldDoc();
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	/**
	 * Stores the upload slot: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflPfUpldDoc entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// For an entity that has no id yet, the returned id is the one given on insert.
		return insertOrUpdate(entity, connection);
	}
}
