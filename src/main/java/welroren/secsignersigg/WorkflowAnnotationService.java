package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * <p>Data access for the annotation options a workflow portfolio sets for its signature
 * annotations (contact info, date, reason shown; the reason).
 */
public class WorkflowAnnotationService extends BaseDao<WfPfAnnotOptions>
{
	public WorkflowAnnotationService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WfPfAnnotOptions newEntity()
	{
		return new WfPfAnnotOptions();
	}

	/**
	 * The annotation options of the portfolio, one per signature annotation setting.
	 */
	public List<WfPfAnnotOptions> b(Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WfPfAnnotOptions pattern = new WfPfAnnotOptions();
		// No order is set, so the options come back in whatever order the database returns them.
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}
}
