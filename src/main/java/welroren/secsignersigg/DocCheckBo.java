/*
 * Looks up the check rows of one portfolio by handing find an example row whose portfolio id is
 * set, with newEntity supplying the row type.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * <p>Data access for the documents portfolio steps have to check.
 */
public class DocCheckBo extends BaseDao<WorkflPfDocCheck>
{
	public DocCheckBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfDocCheck newEntity()
	{
		return new WorkflPfDocCheck();
	}

	public List<WorkflPfDocCheck> getDocChecks(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflPfDocCheck pattern = new WorkflPfDocCheck();
		// Only the portfolio id is set, not a step id as in the document access lookup.
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}
}
