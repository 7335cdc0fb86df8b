package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * <p>Data access for the members of portfolios that are users or user groups in a role, such as
 * the managers and the observers.
 */
public abstract class PortfolioMemberRepo<T extends BaseConfig & UserAssignment> extends BaseDao<T>
{
	/** The members' role, as the messages name it: "manager", "observer" */
	private final String role;

	protected PortfolioMemberRepo(RequestContext requestContext, DbContext dbContext, String role)
	{
		super(requestContext, dbContext);
		this.role = role;
	}

	/**
	 * @return a new member of the portfolio, with nothing else set
	 */
	protected abstract T newMember(Long portfolioId);

	public List<T> findByPortfolio(Long portfolioId, Connection connection) throws SQLException
	{
		// newMember sets only the portfolio ID, so the search returns every member of the
		// portfolio kept by this repository.
		return find(newMember(portfolioId), connection);
	}

	public long deleteAll(Long portfolioId, Connection connection) throws ConfigException
	{
		try
		{
			// Uses the same pattern as findByPortfolio, so it removes every member of the
			// portfolio kept by this repository.
			return delete(newMember(portfolioId), connection);
		}
		catch (SQLException e)
		{
			throw new ConfigException("Cannot delete the entries of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Makes the signer who took a placeholder's place a member of the portfolio, as the workflow
	 * config asks for such signers: his user (a step signer is named by his user id), or his user group; nothing if he is one already.
	 */
	public void assignMechanisms(WflPfStepSigner signer, Long portfolioId, Connection connection) throws SQLException, ConfigException
	{
		T entry = newMember(portfolioId);
		// A user ID takes precedence. The group is used only when the signer has no user ID.
		if (signer.getSecSignIdId() != null)
		{
			entry.setUserIdId(signer.getSecSignIdId());
		}
		else
		{
			entry.setUserGroupId(signer.getUserGroupId());
		}
		// A signer with neither is skipped, and an existing equal entry is not inserted again, so
		// repeated calls add at most one entry.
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
			// role is used only to name the member in this message.
			throw new ConfigException("Cannot make signer " + signer.getId() + " a " + role + " of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the portfolio member: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(T entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
