package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfObserver;

/**
 * <p>Data access for the observers of portfolios.
 */
public class ObserverRepo extends BaseDao<WorkflPfObserver>
{
	public ObserverRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfObserver newEntity()
	{
		return new WorkflPfObserver();
	}

	public List<WorkflPfObserver> findByPortfolio(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflPfObserver pattern = new WorkflPfObserver();
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	public long deleteAll(Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfObserver pattern = new WorkflPfObserver();
		pattern.setPortfolioId(portfolioId);
		return delete(pattern, connection);
	}
}
