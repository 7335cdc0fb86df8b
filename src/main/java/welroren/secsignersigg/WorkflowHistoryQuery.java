package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import java.util.Arrays;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowHistory;

/**
 * <p>Data access for the history entries of portfolios.
 */
public class WorkflowHistoryQuery extends BaseDao<WorkflowHistory>
{
	public WorkflowHistoryQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowHistory newEntity()
	{
		return new WorkflowHistory();
	}

	/**
	 * The user of the latest history entry of the step, or null.
	 */
	public Long findSignerId(Long portfolioId, Long stepId, Connection connection) throws SQLException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		// Sorted newest first, so get(0) below is the latest entry for this portfolio and step.
		pattern.setOrderBy("dateCreated DESC");
		List<WorkflowHistory> found = find(pattern, connection);
		// An empty result gives null. The latest entry's user id can itself be null, and that null
		// is returned as it is.
		return found.isEmpty() ? null : found.get(0).getUserIdId();
	}

	/**
	 * The history entries of the portfolio made by the user, in one of the statuses and (if any
	 * are given) for one of the action types, the oldest first.
	 */
	public List<WorkflowHistory> findHistory(Long portfolioId, Long userIdId, int[] actionTypeIds, Integer[] statuses, Connection connection)
		throws SQLException, ConfigException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolioId);
		pattern.setUserIdId(userIdId);
		try
		{
			// A null statuses array makes Arrays.asList throw a NullPointerException. An empty
			// array gives an empty IN list, which goes to the query builder as it is.
			pattern.addCondition("status", BaseConfig.IN, Arrays.asList(statuses));
			// Without action types no action condition is added, so entries of every action match.
			if (actionTypeIds != null && actionTypeIds.length > 0)
			{
				pattern.addCondition("action", BaseConfig.IN, Arrays.stream(actionTypeIds).boxed().toList());
			}
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot select the history of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
		// Only the creation date is used for ordering. Unlike getHistory there is no id
		// tie-breaker, so entries with the same date have no fixed order.
		pattern.setOrderBy("dateCreated");
		return find(pattern, connection);
	}

	/**
	 * The ids of the portfolio's steps that have a history entry in one of the statuses.
	 */
	public List<Long> getCompletedStepIds(WorkflPortfolio portfolio, Integer[] statuses, Connection connection) throws SQLException, ConfigException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolio.getId());
		try
		{
			pattern.addCondition("status", BaseConfig.IN, Arrays.asList(statuses));
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot select the history of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
		List<Long> stepIds = new ArrayList<>();
		for (WorkflowHistory entry : find(pattern, connection))
		{
			// Entries without a step are skipped. The contains check keeps each step id once, in
			// first-seen order, and costs time linear in the list size.
			if (entry.getStepId() != null && !stepIds.contains(entry.getStepId()))
			{
				stepIds.add(entry.getStepId());
			}
		}
		return stepIds;
	}

	/**
	 * The history of the portfolio, oldest first.
	 */
	public List<WorkflowHistory> getHistory(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolioId);
		// The history id breaks ties between entries created at the same time, so repeated reads
		// return the same order.
		pattern.setOrderBy("dateCreated, workflowHistoryId");
		return find(pattern, connection);
	}
}
