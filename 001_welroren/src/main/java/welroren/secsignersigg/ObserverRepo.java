package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;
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

	/**
	 * Makes the signer who took a placeholder's place a observer of the portfolio, as the workflow
	 * config asks for such signers: his user (a step signer is named by his user id), or his user group; nothing if he is one already.
	 */
	public void assignMechanisms(WflPfStepSigner signer, Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfObserver entry = newEntity();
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
			throw new ConfigException("Cannot make signer " + signer.getId() + " a observer of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the portfolio observer: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflPfObserver entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
