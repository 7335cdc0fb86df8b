package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * <p>Data access for the steps of portfolios.
 */
public class PortfolioStepBo extends BaseDao<WorkflPfStep>
{
	public PortfolioStepBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfStep newEntity()
	{
		return new WorkflPfStep();
	}

	/**
	 * A new portfolio step: active, neither finished nor skipped nor deleted.
	 */
	public static WorkflPfStep newStep()
	{
		WorkflPfStep step = new WorkflPfStep();
		step.setActive(Boolean.TRUE);
		step.setFinished(Boolean.FALSE);
		step.setSkipped(Boolean.FALSE);
		step.setDeleted(Boolean.FALSE);
		return step;
	}

	/**
	 * The steps of the portfolio in their order.
	 */
	public List<WorkflPfStep> getSteps(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflPfStep pattern = new WorkflPfStep();
		pattern.setPortfolioId(portfolioId);
		// Sorted by stepOrder, so the list follows the order the steps run in.
		pattern.setOrderBy("stepOrder");
		return find(pattern, connection);
	}

	/**
	 * The first step of the portfolio, or null.
	 */
	public WorkflPfStep getStartStep(Long portfolioId, Connection connection) throws SQLException
	{
		List<WorkflPfStep> steps = getSteps(portfolioId, connection);
		// Null for a portfolio without steps; otherwise the step with the lowest stepOrder.
		return steps.isEmpty() ? null : steps.get(0);
	}

	/**
	 * The step ids of each of the portfolios.
	 */
	public Map<Long, List<Long>> findStepIdsByPortfolioIds(Set<Long> portfolioIds, Connection connection) throws SQLException
	{
		WorkflPfStep pattern = new WorkflPfStep();
		try
		{
			// A QueryException from building the condition is rethrown as an SQLException, so
			// callers handle only database errors.
			pattern.addCondition("portfolioId", BaseConfig.IN, portfolioIds);
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot select the steps of the portfolios: " + e.getMessage(), e);
		}
		pattern.setOrderBy("stepOrder");
		// Portfolios without steps get no entry, so callers must expect a missing key rather than
		// an empty list.
		Map<Long, List<Long>> stepIds = new HashMap<>();
		for (WorkflPfStep step : find(pattern, connection))
		{
			// The query is sorted by stepOrder, so each portfolio's list keeps its steps in their
			// order.
			stepIds.computeIfAbsent(step.getPortfolioId(), k -> new ArrayList<>()).add(step.getId());
		}
		return stepIds;
	}

	/**
	 * Marks the step finished by the user (null when the system finished it).
	 */
	public long markProcessed(Long stepId, Long processedBy, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfStep values = new WorkflPfStep();
		values.setFinished(Boolean.TRUE);
		values.setCompletedById(processedBy);
		WorkflPfStep where = new WorkflPfStep();
		where.setId(stepId);
		try
		{
			// The result is the number of changed rows; it is 0 when no step has the id.
			return update(values, where, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot mark step " + stepId + " processed: " + e.getMessage(), e);
		}
	}

	public long deleteByIds(List<Long> stepIds, Connection connection) throws SQLException, ConfigException, QueryException
	{
		WorkflPfStep pattern = new WorkflPfStep();
		// The id column is named workflPfStepId here.
		pattern.addCondition("workflPfStepId", BaseConfig.IN, stepIds);
		return delete(pattern, connection);
	}

	/**
	 * Deletes the steps of the portfolio; no audit entries are written either way.
	 */
	public long deleteByPortfolioId(Long portfolioId, boolean suppressAuditEntries, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfStep pattern = new WorkflPfStep();
		pattern.setPortfolioId(portfolioId);
		return delete(pattern, connection);
	}

	/**
	 * The steps of the portfolio that name the user (his user id as the SecSign ID id of a signer).
	 */
	public List<WorkflPfStep> findStepsOfSigner(Long portfolioId, Long userIdId, Connection connection) throws SQLException
	{
		WflPfStepSigner select = new WflPfStepSigner();
		// The select pattern names stepId as the column the signer rows give.
		select.setStepId(1L);
		WflPfStepSigner signers = new WflPfStepSigner();
		signers.setPortfolioId(portfolioId);
		signers.setSecSignIdId(userIdId);
		signers.setSelectPattern(select);
		WorkflPfStep pattern = new WorkflPfStep();
		pattern.setPortfolioId(portfolioId);
		pattern.setOrderBy("stepOrder");
		try
		{
			// The signer rows of the user in the portfolio yield the step ids, and only steps with
			// one of those ids are found.
			pattern.addCondition("workflPfStepId", BaseConfig.IN, signers);
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot select the steps of signer " + userIdId + ": " + e.getMessage(), e);
		}
		return find(pattern, connection);
	}

	/**
	 * Stores the portfolio step: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflPfStep entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// A step with an id is updated, one without is inserted; the returned id is the one to use
		// afterwards.
		return insertOrUpdate(entity, connection);
	}

	/**
	 * Sets the portfolio's steps from the order on back to not yet done (not active, not
	 * finished).
	 *
	 * @return the number of steps changed
	 */
	public long clearStepState(Long portfolioId, Long fromStepOrder, Connection connection) throws SQLException, ConfigException, QueryException
	{
		WorkflPfStep values = new WorkflPfStep();
		// Only active and finished go back to false; skipped and deleted are left as they are.
		values.setActive(Boolean.FALSE);
		values.setFinished(Boolean.FALSE);
		WorkflPfStep where = new WorkflPfStep();
		where.setPortfolioId(portfolioId);
		where.addCondition("stepOrder", BaseConfig.GE, fromStepOrder);
		return update(values, where, connection);
	}
}
