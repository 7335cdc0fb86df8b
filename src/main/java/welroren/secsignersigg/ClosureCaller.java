package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfClosure;

/**
 * <p>Data access for the closures of portfolios: which mails to send when a portfolio ends.
 */
public class ClosureCaller extends BaseDao<WorkflPfClosure>
{
	public ClosureCaller(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfClosure newEntity()
	{
		return new WorkflPfClosure();
	}

	public List<WorkflPfClosure> findByPortfolioId(Long portfolioId, Connection connection) throws SQLException
	{
		// The example sets only the portfolio id, so every closure of that portfolio matches.
		WorkflPfClosure pattern = new WorkflPfClosure();
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	/**
	 * Removes all closures of the portfolio with the same one-field example as the find.
	 */
	public long deleteByPortfolioId(Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		WorkflPfClosure pattern = new WorkflPfClosure();
		pattern.setPortfolioId(portfolioId);
		return delete(pattern, connection);
	}

	/**
	 * The closures to call when the portfolio ends: after an error those to send on errors, after
	 * a rejection (or cancel) those to send on rejection, when it finished (neither) all of them.
	 */
	public List<WorkflPfClosure> findClosures(Long portfolioId, Boolean onError, Boolean onRejection, Connection connection) throws SQLException
	{
		// onError takes precedence over onRejection. A null flag counts as false, on the arguments
		// and on each closure alike.
		return findByPortfolioId(portfolioId, connection).stream()
			.filter(c -> Boolean.TRUE.equals(onError) ? Boolean.TRUE.equals(c.getSendWhenError())
				: !Boolean.TRUE.equals(onRejection) || Boolean.TRUE.equals(c.getSendWhenRejected()))
			.collect(Collectors.toList());
	}

	/**
	 * Stores the closure: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WorkflPfClosure entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
