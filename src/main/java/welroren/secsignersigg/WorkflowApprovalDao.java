/*
 * Gives the shared base DAO a fresh approval entity through newEntity, and deletes a portfolio's
 * approvals by passing a pattern to the base delete.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfApproval;

/**
 * <p>Data access for the approvals given in portfolios.
 */
public class WorkflowApprovalDao extends BaseDao<WorkflPfApproval>
{
	public WorkflowApprovalDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfApproval newEntity()
	{
		return new WorkflPfApproval();
	}

	public long deleteByPortfolioId(Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		// Only the portfolio id is set on the pattern, and the caller's connection is passed
		// through unchanged.
		WorkflPfApproval pattern = new WorkflPfApproval();
		pattern.setPortfolioId(portfolioId);
		return delete(pattern, connection);
	}
}
