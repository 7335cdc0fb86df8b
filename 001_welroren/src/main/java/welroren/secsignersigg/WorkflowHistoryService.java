package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * <p>Writes the history of portfolios: one entry per status event (started, step signed, finished,
 * ...), with the step, the user who caused it and the client he used.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowHistoryService
{
	@Inject
	private Connection connection;

	/**
	 * Stores the history entry of the status event; the event's message is kept (cut to the
	 * column's 255 characters).
	 *
	 * @param step       the step the event happened in, or null for the portfolio as a whole
	 * @param userIdId   the user who caused the event, or null for the system
	 * @param clientInfo the client the user used, or null
	 * @return the stored entry
	 */
	public WorkflowHistory addHistory(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status, Long userIdId, String clientInfo)
		throws ConfigException, SQLException
	{
		Objects.requireNonNull(portfolio, "Cannot add a history entry. The portfolio is null.");
		WorkflowHistory history = new WorkflowHistory();
		history.setPortfolioId(portfolio.getId());
		history.setStepId(step == null ? null : step.getId());
		history.setStatus(status.getStatus());
		history.setStatusMsg(StringUtils.truncate(status.getMessage(), 255));
		history.setUserIdId(userIdId);
		history.setClientInfo(clientInfo);
		try
		{
			DaoFactory.getDao(WorkflowHistoryQuery.class).insert(history, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot add the history entry of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
		return history;
	}
}
