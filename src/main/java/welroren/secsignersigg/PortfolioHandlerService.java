package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The managers and observers of portfolios (users or user groups): stores them and tells
 * whether a user is one of them.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PortfolioHandlerService
{
	@Inject
	private Connection connection;

	/**
	 * Stores the managers of the portfolio (of the workflow the portfolio was started from).
	 */
	public void addManagers(Long portfolioId, Long workflowId, List<WorkflPfManager> managers) throws SQLException, ConfigException
	{
		ManagerRepo repo = DaoFactory.getDao(ManagerRepo.class);
		for (WorkflPfManager manager : managers)
		{
			// The portfolio ID is set on the caller's own objects, so they point at the portfolio
			// after the call.
			manager.setPortfolioId(portfolioId);
			try
			{
				// A failed save stops the loop. Whether managers saved before it are kept depends
				// on how the caller handles the connection.
				repo.save(manager, connection);
			}
			catch (QueryException e)
			{
				throw new ConfigException("Cannot store a manager of portfolio " + portfolioId + ": " + e.getMessage(), e);
			}
		}
		// Reached only when every save succeeded. workflowId is used only in this log line.
		Log.debug("Added " + managers.size() + " managers to portfolio " + portfolioId + " of workflow " + workflowId + ".");
	}

	/**
	 * Stores the observers of the portfolio (of the workflow the portfolio was started from).
	 */
	public void addObservers(Long portfolioId, Long workflowId, List<WorkflPfObserver> observers) throws SQLException, ConfigException
	{
		ObserverRepo repo = DaoFactory.getDao(ObserverRepo.class);
		for (WorkflPfObserver observer : observers)
		{
			observer.setPortfolioId(portfolioId);
			try
			{
				// As in addManagers, a failure stops here with the earlier observers already
				// saved.
				repo.save(observer, connection);
			}
			catch (QueryException e)
			{
				throw new ConfigException("Cannot store an observer of portfolio " + portfolioId + ": " + e.getMessage(), e);
			}
		}
		Log.debug("Added " + observers.size() + " observers to portfolio " + portfolioId + " of workflow " + workflowId + ".");
	}

	/**
	 * Whether the user manages the portfolio, himself or through one of his user groups.
	 */
	public boolean isManager(WorkflPortfolio portfolio, Long userIdId) throws SQLException
	{
		return isMember(DaoFactory.getDao(ManagerRepo.class), portfolio, userIdId);
	}

	/**
	 * Whether the user observes the portfolio, himself or through one of his user groups.
	 */
	public boolean isObserver(WorkflPortfolio portfolio, Long userIdId) throws SQLException
	{
		return isMember(DaoFactory.getDao(ObserverRepo.class), portfolio, userIdId);
	}

	/**
	 * Whether the user is one of the portfolio's members of the repository, himself or through one
	 * of his user groups.
	 */
	private boolean isMember(PortfolioMemberRepo<?> repo, WorkflPortfolio portfolio, Long userIdId) throws SQLException
	{
		// The user's groups are looked up once, before the members are walked.
		Set<Long> groups = DaoFactory.getDao(UserGroupDao2.class).findGroupIdsOfUser(userIdId, connection);
		for (UserAssignment member : repo.findByPortfolio(portfolio.getId(), connection))
		{
			// && binds tighter than ||: a direct match needs a user ID, and a group match needs a
			// group ID on the entry.
			if (userIdId != null && userIdId.equals(member.getUserIdId()) || member.getUserGroupId() != null && groups.contains(member.getUserGroupId()))
			{
				return true;
			}
		}
		// No members, or none that match, means false.
		return false;
	}
}
