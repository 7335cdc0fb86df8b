package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Data access for portfolios, with the checks of their state that callers share.
 */
public class PortfolioNameBo extends BaseDao<WorkflPortfolio>
{
	public PortfolioNameBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPortfolio newEntity()
	{
		return new WorkflPortfolio();
	}

	/**
	 * A new portfolio of the org, not yet started (status and state 1), with a fresh transaction id.
	 */
	public static WorkflPortfolio newPortfolio(String name, Long userId, Long orgId)
	{
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setName(name);
		portfolio.setCreatedBy(userId);
		portfolio.setOrgId(orgId);
		portfolio.setStatus(1);
		portfolio.setPortfolioState(1);
		// Each new portfolio gets a random UUID as its transaction id, a 36-character string such
		// as one of 8-4-4-4-12 hex digits.
		portfolio.setTransactionId(UUID.randomUUID().toString());
		portfolio.setAutoAssignFirstStep(Boolean.FALSE);
		portfolio.setType(0);
		return portfolio;
	}

	/**
	 * The number of portfolios of the org with the name.
	 */
	public long countByName(String name, Long orgId, Connection connection) throws SQLException
	{
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setName(name);
		pattern.setOrgId(orgId);
		return count(pattern, connection);
	}

	/**
	 * A copy of the portfolio that has a name: its own, else its template's or its workflow's
	 * short name.
	 */
	public WorkflPortfolio resolveName(WorkflPortfolio portfolio)
	{
		WorkflPortfolio copy = new WorkflPortfolio();
		copyFields(portfolio, copy, false);
		// The id is set on its own after the field copy, so the copy keeps the stored portfolio's
		// id whatever the field copy carries.
		copy.setId(portfolio.getId());
		// A name of only blanks counts as missing too.
		if (needsName(copy))
		{
			// The template name wins over the workflow short name; with neither, the name stays
			// null.
			copy.setName(copy.getTemplateName() != null ? copy.getTemplateName() : copy.getWorkflowShortName());
		}
		return copy;
	}

	/** Not yet started (state 1). */
	public static boolean isDraft(WorkflPortfolio portfolio)
	{
		// This check accepts a null portfolio and answers false; a null state is also false.
		return portfolio != null && Integer.valueOf(1).equals(portfolio.getPortfolioState());
	}

	/** Locked for editing (status 7). */
	public static boolean isLocked(WorkflPortfolio portfolio)
	{
		// Comparing from the constant side makes a null status false rather than an exception; the
		// portfolio itself must not be null.
		return Integer.valueOf(7).equals(portfolio.getStatus());
	}

	public static boolean isReadOnly(WorkflPortfolio portfolio)
	{
		// Only an explicit TRUE makes it read-only; null counts as editable.
		return Boolean.TRUE.equals(portfolio.getReadOnly());
	}

	/** Started, so that changes to it are recorded in its history. */
	public static boolean needsHistory(WorkflPortfolio portfolio)
	{
		return portfolio.getCurrentStepId() != null;
	}

	public static boolean needsName(WorkflPortfolio portfolio)
	{
		// True for null, empty and whitespace-only names.
		return portfolio.getName() == null || portfolio.getName().trim().isEmpty();
	}

	/** Steps are created for the signers as they come (a signer assignment is set). */
	public static boolean hasDynamicSteps(WorkflPortfolio portfolio)
	{
		return portfolio.getSignerAssignment() != null;
	}

	/**
	 * The direct signatures (portfolios signed at once, without a workflow) the user started in the
	 * org.
	 */
	public List<WorkflPortfolio> findDirectSignaturePortfolios(Long userIdId, Long orgId, Connection connection) throws SQLException
	{
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setStarterUserIdId(userIdId);
		pattern.setOrgId(orgId);
		pattern.setDirectSignature(Boolean.TRUE);
		return find(pattern, connection);
	}

	/**
	 * Whether the portfolio waits for approvals (it has WorkflPfApproval entries), read on the
	 * request's connection.
	 */
	public static boolean isApprovalWorkflow(WorkflPortfolio portfolio) throws SQLException, ConfigException
	{
		WorkflPfApproval pattern = new WorkflPfApproval();
		pattern.setPortfolioId(portfolio.getId());
		// The method is static, so it reads on the connection from the ServiceLocator rather than
		// on one a caller passes.
		return DaoFactory.getDao(WorkflowApprovalDao.class).count(pattern, ServiceLocator.getService(Connection.class)) > 0;
	}

	/**
	 * Makes the step (e.g. a check step inserted before the running one) the portfolio's current
	 * step.
	 *
	 * @throws QueryException if the portfolio does not exist
	 */
	public void updateStepName(Long portfolioId, Long stepId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		WorkflPortfolio values = new WorkflPortfolio();
		values.setCurrentStepId(stepId);
		// The change date is set with the step, so every step change also updates it.
		values.setDateChanged(new java.util.Date());
		WorkflPortfolio where = new WorkflPortfolio();
		where.setId(portfolioId);
		// Exactly one row must change; zero changed rows means there is no portfolio with the id.
		if (update(values, where, connection) != 1)
		{
			throw new QueryException("There is no portfolio with ID '" + portfolioId + "'.");
		}
	}
}
