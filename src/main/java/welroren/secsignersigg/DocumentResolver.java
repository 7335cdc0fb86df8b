package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>Who may see a portfolio's documents in the request's session: the users taking part in the
 * portfolio (its starter, its signers, its managers and observers, directly or through a user
 * group) and the users whose groups grant the REST method.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class DocumentResolver
{
	@Inject
	private Connection connection;

	@Inject
	private ApplicationSession session;

	@Inject
	private AccessChecker accessChecker;

	@Inject
	private PortfolioStepService portfolioStepService;

	/**
	 * Refuses a user of the session who may not list the portfolio's documents. A user whose
	 * groups grant the permission (REST method) may; else he must take part in the portfolio: be
	 * its starter or a signer (with strict and a step given: the signer whose turn the step is;
	 * else a signer of any step in turn or processed) or,
	 * with fullCheck, one of its managers or observers.
	 *
	 * @throws PortalException (403) if the user may not; (400) with strict, if the step is not the
	 *         portfolio's
	 */
	public void checkDocumentListAccess(WorkflPortfolio portfolio, Long stepId, String permission, boolean fullCheck, boolean strict)
		throws PortalException, SQLException, ConfigException
	{
		Long userIdId = session.getUserIdId();
		// The step is looked up only with strict and a step id; otherwise the step id is ignored.
		WorkflPfStep step = strict && stepId != null ? portfolioStepService.findPortfolioStep(stepId) : null;
		// This check runs before the permission check, so even a user holding the permission gets
		// 400 for another portfolio's step.
		if (step != null && !Objects.equals(step.getPortfolioId(), portfolio.getId()))
		{
			throw new PortalException("The step with ID '" + stepId + "' is no step of the portfolio with ID '" + portfolio.getId() + "'.", 400);
		}
		// The permission or being the starter is enough on its own; the signer, manager and
		// observer lookups are then skipped.
		if (accessChecker.hasAccess(permission, RequestContext.current(), connection) || portfolio.isStarter(userIdId))
		{
			return;
		}
		// With a step, only the signer whose turn that step is counts; without one, any signer of
		// a step in turn or processed counts.
		boolean signer = step != null ? portfolioStepService.isCurrentSigner(portfolio, userIdId, step) : isPortfolioAccessible(portfolio, userIdId);
		// Managers and observers count only with fullCheck.
		if (!signer && !(fullCheck && isManagerOrObserver(portfolio, userIdId)))
		{
			throw new PortalException("The user " + accessChecker.getUserName() + " may not see the documents of portfolio " + portfolio.getId() + ".", 403);
		}
	}

	/**
	 * Whether the user takes part in the portfolio as a signer: of a step in turn or of one he
	 * processed.
	 */
	public boolean isPortfolioAccessible(WorkflPortfolio portfolio, Long userIdId) throws SQLException, PortalException, ConfigException
	{
		return portfolioStepService.findCurrentStep(portfolio, userIdId, true) != null;
	}

	/**
	 * Whether a manager or observer entry of the portfolio names the user or one of his groups.
	 */
	private boolean isManagerOrObserver(WorkflPortfolio portfolio, Long userIdId) throws SQLException
	{
		// A session without a user is never a manager or observer.
		if (userIdId == null)
		{
			return false;
		}
		Set<Long> groupIds = DaoFactory.getDao(UserGroupDao2.class).findGroupIdsOfUser(userIdId, connection);
		// This is a copy, so that adding the observers does not change the list the manager repo
		// returned.
		List<UserAssignment> entries = new ArrayList<>(DaoFactory.getDao(ManagerRepo.class).findByPortfolio(portfolio.getId(), connection));
		entries.addAll(DaoFactory.getDao(ObserverRepo.class).findByPortfolio(portfolio.getId(), connection));
		for (UserAssignment entry : entries)
		{
			// A group entry matches only when its group id is set; an entry without a group
			// matches by user id alone.
			if (userIdId.equals(entry.getUserIdId()) || entry.getUserGroupId() != null && groupIds.contains(entry.getUserGroupId()))
			{
				return true;
			}
		}
		return false;
	}
}
