package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * <p>Whether a user may still sign in a portfolio: where the workflow configuration forbids the same
 * signer twice, a user who has already ended a step of the portfolio may not.
 */
public class SignerAccess
{
	/**
	 * Whether the user (UserId id) may sign in the portfolio.
	 *
	 * @throws ConfigException if the portfolio's history cannot be read
	 */
	public boolean isSignerAllowed(WorkflPortfolio portfolio, Long userIdId, WorkflowConf config) throws ConfigException
	{
		// Either case allows signing with no lookup: the configuration lets the same signer sign
		// again, or there is no user to look for.
		if (!WorkflowConfigService.isAnySameSignerForbidden(config) || userIdId == null)
		{
			return true;
		}
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolio.getId());
		pattern.setUserIdId(userIdId);
		try
		{
			// Only entries in a finished state count, so a step the user has only started does not
			// block them.
			pattern.addCondition("status", BaseConfig.IN, Arrays.asList(PortfolioTypeUtils.FINISHED_STATES));
			Connection connection = ServiceLocator.getService(Connection.class);
			// Allowed only when the count is 0; a single finished step is enough to refuse.
			return new WorkflowHistoryQuery(RequestContext.current(), DbContext.current()).count(pattern, connection) == 0;
		}
		catch (SQLException | QueryException e)
		{
			throw new ConfigException("Cannot read the history of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
	}
}
