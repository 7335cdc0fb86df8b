package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfManager;

/**
 * <p>Data access for the managers of portfolios.
 */
public class ManagerRepo extends BaseDao<WorkflPfManager>
{
	public ManagerRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfManager newEntity()
	{
		return new WorkflPfManager();
	}

	public List<WorkflPfManager> findByPortfolio(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflPfManager pattern = new WorkflPfManager();
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	public long deleteAll(Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfManager pattern = new WorkflPfManager();
		pattern.setPortfolioId(portfolioId);
		return delete(pattern, connection);
	}
}
