package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>Who makes a verification report: the server (its product) for an org.
 */
public class ReportSource
{
	private final RequestContext requestContext;

	public ReportSource(RequestContext requestContext)
	{
		this.requestContext = requestContext;
	}

	/**
	 * The line naming the server and the org the report is made for.
	 */
	ReportMessage describe(Long orgId, Connection connection) throws SQLException
	{
		// Without an org id, or for an org with no short name, the id itself is shown; a null id
		// prints as "null".
		String org = null == orgId ? null : OrgHierarchy.getShortName(orgId, connection);
		// Without a portal base URL in the settings, the line shows "-".
		return new ReportMessage(ReportMessage.CHECKED_BY, ProductInfo.getName(), null == org ? String.valueOf(orgId) : org,
			requestContext.getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "-"));
	}
}
