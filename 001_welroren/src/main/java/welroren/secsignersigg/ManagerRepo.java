package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;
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

	/**
	 * Makes the signer who took a placeholder's place a manager of the portfolio, as the workflow
	 * config asks for such signers: his user (a step signer is named by his user id), or his user group; nothing if he is one already.
	 */
	public void assignMechanisms(WflPfStepSigner signer, Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfManager entry = newEntity();
		entry.setPortfolioId(portfolioId);
		if (signer.getSecSignIdId() != null)
		{
			entry.setUserIdId(signer.getSecSignIdId());
		}
		else
		{
			entry.setUserGroupId(signer.getUserGroupId());
		}
		if ((entry.getUserIdId() == null && entry.getUserGroupId() == null) || !find(entry, connection).isEmpty())
		{
			return;
		}
		try
		{
			insert(entry, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot make signer " + signer.getId() + " a manager of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the portfolio manager: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflPfManager entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
