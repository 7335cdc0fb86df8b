/*
 * Reads the messages of a portfolio, or of one step of it, by passing find a pattern with those
 * ids set. The results are ordered by dateCreated.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * <p>Data access for the messages signers leave in portfolio steps.
 */
public class StepMessageBo extends BaseDao<WorkflPfMessage>
{
	public StepMessageBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfMessage newEntity()
	{
		return new WorkflPfMessage();
	}

	public List<WorkflPfMessage> getMessages(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflPfMessage pattern = new WorkflPfMessage();
		pattern.setPortfolioId(portfolioId);
		pattern.setOrderBy("dateCreated");
		return find(pattern, connection);
	}

	/**
	 * Narrows getMessages to a single step by also setting stepId on the pattern, so only messages
	 * matching both the portfolio and the step are returned.
	 */
	public List<WorkflPfMessage> findMessages(Long portfolioId, Long stepId, Connection connection) throws SQLException
	{
		WorkflPfMessage pattern = new WorkflPfMessage();
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		pattern.setOrderBy("dateCreated");
		return find(pattern, connection);
	}
}
