package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>The resubmission of a portfolio: a new portfolio made from one that was sent back (rejected or
 * failed), which it names as the one it was cloned from. The workflow page of a resubmission shows
 * what became of the portfolio before.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ResubmitService
{
	@Inject
	private Connection connection;

	/**
	 * The values of the portfolio the resubmitted one was cloned from: "oldportfolioname",
	 * "oldstatus" (its status's name) and "oldstatusmsg" (why it ended); none if it names none or
	 * that one is gone and not required.
	 *
	 * @throws PortalException (404) if the portfolio it was cloned from is gone and required
	 */
	public Map<String, Object> buildParams(WorkflPortfolio portfolio, boolean required) throws ConfigException, SQLException, PortalException
	{
		// LinkedHashMap keeps the values in the order they are put: name, status, message.
		Map<String, Object> params = new LinkedHashMap<>();
		// With no cloned-from id nothing is looked up, and the portfolio is treated like one whose
		// predecessor is gone.
		WorkflPortfolio before = portfolio.getClonedFrom() == null ? null
			: new PortfolioNameBo(RequestContext.current(), DbContext.current()).findById(portfolio.getClonedFrom(), connection);
		if (before == null)
		{
			// Only when required does a missing predecessor become a 404; otherwise the caller
			// gets an empty map.
			if (required)
			{
				throw AbstractRestHandler.notFoundException("Portfolio", portfolio.getClonedFrom());
			}
			return params;
		}
		params.put("oldportfolioname", before.getName());
		// The status is given by its name, not its number.
		params.put("oldstatus", PortfolioTypeUtils.toName(before.getStatus()));
		params.put("oldstatusmsg", before.getStatusMsg());
		return params;
	}
}
