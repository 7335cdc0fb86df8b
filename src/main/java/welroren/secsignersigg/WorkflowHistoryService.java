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
	/**
	 * Every insert of this request-scoped instance runs on the request's injected connection, so
	 * new entries share that connection's transaction.
	 */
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
		return addHistoryWithDetails(portfolio, step, null, status, null, userIdId, clientInfo);
	}

	/**
	 * As {@link #addHistory}, for the action (type) the event was caused by.
	 */
	public WorkflowHistory addHistoryWithAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status, Integer action, Long userIdId,
		String clientInfo) throws ConfigException, SQLException
	{
		return addHistoryWithDetails(portfolio, step, null, status, action, userIdId, clientInfo);
	}

	/**
	 * As {@link #addHistoryWithAction}, about a document: the event's message is followed by the
	 * document's details (name and hash).
	 */
	public WorkflowHistory addHistoryWithDetails(WorkflPortfolio portfolio, WorkflPfStep step, HistoryDetails details, PortfolioStatus status,
		Integer action, Long userIdId, String clientInfo) throws ConfigException, SQLException
	{
		// The portfolio is checked before anything is built. A null status has no such check and
		// fails at getStatus below.
		Objects.requireNonNull(portfolio, "Cannot add a history entry. The portfolio is null.");
		WorkflowHistory history = new WorkflowHistory();
		history.setPortfolioId(portfolio.getId());
		history.setStepId(step == null ? null : step.getId());
		history.setStatus(status.getStatus());
		// For example, message "Signed" and details D give "Signed: " followed by D's text. A null
		// message gives only the details' text. Without details the plain message is kept, even
		// when it is null.
		String message = details == null ? status.getMessage() : (status.getMessage() == null ? "" : status.getMessage() + ": ") + details;
		history.setStatusMsg(StringUtils.truncate(message, 255));
		history.setAction(action);
		history.setUserIdId(userIdId);
		history.setClientInfo(clientInfo);
		try
		{
			// A QueryException from the insert becomes a ConfigException that names the portfolio.
			// An SQLException propagates unchanged.
			DaoFactory.getDao(WorkflowHistoryQuery.class).insert(history, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot add the history entry of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
		// The returned entry is the same object that was handed to insert.
		return history;
	}
}
