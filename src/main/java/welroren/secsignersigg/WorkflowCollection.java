package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The collections of running portfolios: the portfolios of one workflow template that wait in
 * their current step belong to the collection of the template (WorkflPortfolio.workflowCollectionId
 * is the template's ID), so that a signer's list shows them together; a portfolio leaves its
 * collection when that step is processed.
 */
public class WorkflowCollection
{
	/**
	 * Puts the portfolio waiting in the step into the collection of its template; a portfolio
	 * without template, or whose current step is another one, stays out.
	 */
	public void assign(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context, Connection connection) throws SQLException, ConfigException
	{
		// Returns early, with nothing written, in three cases: the portfolio has no template; it
		// is already in that collection, so there is no second update; or it is ordered and the
		// step is not its current step. && binds tighter than ||, so an unordered portfolio is
		// assigned whatever step is passed.
		Long collectionId = portfolio.getWorkflowId();
		if (collectionId == null || collectionId.equals(portfolio.getWorkflowCollectionId())
			|| Boolean.TRUE.equals(portfolio.getOrdered()) && !step.getId().equals(portfolio.getCurrentStepId()))
		{
			return;
		}
		// Only the collection ID is set, so the update changes just that column.
		WorkflPortfolio values = new WorkflPortfolio();
		values.setWorkflowCollectionId(collectionId);
		update(portfolio.getId(), values, connection);
		// Keeps the object in line with the row, so a repeated call stops at the equality check.
		portfolio.setWorkflowCollectionId(collectionId);
	}

	/**
	 * Takes the portfolio out of its collection as its step was processed (on the request's
	 * connection).
	 */
	public void unassign(Long portfolioId, Long stepId) throws SQLException, ConfigException
	{
		// Both the lookup and the update use the request's connection, not one passed in.
		WorkflPfStep step = DaoFactory.getDao(PortfolioStepBo.class).findById(stepId, ServiceLocator.getService(Connection.class));
		// An unknown step, or a step of another portfolio, throws before anything is changed.
		if (step == null || !portfolioId.equals(step.getPortfolioId()))
		{
			throw new ConfigException("The step " + stepId + " is no step of portfolio " + portfolioId + ".");
		}
		WorkflPortfolio values = new WorkflPortfolio();
		values.setNullFields("workflowCollectionId");
		update(portfolioId, values, ServiceLocator.getService(Connection.class));
	}

	private static void update(Long portfolioId, WorkflPortfolio values, Connection connection) throws SQLException, ConfigException
	{
		WorkflPortfolio where = new WorkflPortfolio();
		where.setId(portfolioId);
		try
		{
			DaoFactory.getDao(PortfolioNameBo.class).update(values, where, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot change the collection of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}
}
