package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfRefuse;

/**
 * <p>Data access for the refusals of portfolio documents.
 */
public class RefusalBo extends BaseDao<WorkflPfRefuse>
{
	public RefusalBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfRefuse newEntity()
	{
		return new WorkflPfRefuse();
	}

	/**
	 * The first refusal matching the given values (null values match anything), or null.
	 */
	public WorkflPfRefuse findRefusal(Long id, Long portfolioId, Long stepId, Long documentId, Long userIdId, Connection connection)
		throws SQLException
	{
		// Fields left null are not part of the match.
		WorkflPfRefuse pattern = new WorkflPfRefuse();
		pattern.setId(id);
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		pattern.setDocumentId(documentId);
		pattern.setUserIdId(userIdId);
		List<WorkflPfRefuse> found = find(pattern, connection);
		// With several matches, the first in the order find returns them is taken.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Writes the set values of the refusal to the row with the id.
	 */
	public long updateRefusal(WorkflPfRefuse refusal, Long id, Connection connection) throws SQLException, QueryException, ConfigException
	{
		// Only the id goes into the condition, so just that row is changed.
		WorkflPfRefuse where = new WorkflPfRefuse();
		where.setId(id);
		// Returns the count that update reports.
		return update(refusal, where, connection);
	}
}
