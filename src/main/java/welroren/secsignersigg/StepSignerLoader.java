package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * <p>Data access for the signers of portfolio steps.
 */
public class StepSignerLoader extends BaseDao<WflPfStepSigner>
{
	public StepSignerLoader(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflPfStepSigner newEntity()
	{
		return new WflPfStepSigner();
	}

	/**
	 * The signers of the portfolio step.
	 */
	public List<WflPfStepSigner> findByStep(Long stepId, Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setStepId(stepId);
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	/**
	 * The active signers of the portfolio step.
	 */
	public List<WflPfStepSigner> findCurrent(Long stepId, Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setStepId(stepId);
		pattern.setPortfolioId(portfolioId);
		// Adds the active flag to the step and portfolio filter; inactive signers are left out.
		pattern.setActive(Boolean.TRUE);
		return find(pattern, connection);
	}

	public List<WflPfStepSigner> findByPortfolio(Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setPortfolioId(portfolioId);
		return find(pattern, connection);
	}

	/**
	 * The signers of the finished steps of the portfolio.
	 */
	public List<WflPfStepSigner> findProcessed(Long portfolioId, Connection connection) throws SQLException, QueryException
	{
		WorkflPfStep finished = new WorkflPfStep();
		finished.setPortfolioId(portfolioId);
		finished.setFinished(Boolean.TRUE);
		WflPfStepSigner pattern = new WflPfStepSigner();
		// stepId must be among the steps matched by the finished-step pattern; the portfolio is
		// narrowed through that pattern.
		pattern.addCondition("stepId", BaseConfig.IN, finished);
		return find(pattern, connection);
	}

	/**
	 * The placeholder signers (type 4) of the portfolio.
	 */
	public List<WflPfStepSigner> findPlaceholders(Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setPortfolioId(portfolioId);
		pattern.setSignerType(4L);
		return find(pattern, connection);
	}

	/**
	 * The signers of the portfolio that were assigned to a placeholder.
	 */
	public List<WflPfStepSigner> findAssignedSigners(Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setPortfolioId(portfolioId);
		try
		{
			// Keeps only rows whose placeholderSignerId is set. The QueryException is rewrapped
			// because the method declares only SQLException.
			pattern.addCondition("placeholderSignerId", BaseConfig.NE, null);
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot select the signers of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
		return find(pattern, connection);
	}

	/**
	 * The signers of the portfolio that are neither external (type 3) nor placeholders (type 4).
	 */
	public List<WflPfStepSigner> findInternalSigners(Long portfolioId, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setPortfolioId(portfolioId);
		try
		{
			// Leaves out types 3 and 4; every other signer type is kept.
			pattern.addCondition("signerType", BaseConfig.NOT_IN, Arrays.asList(3L, 4L));
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot select the signers of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
		return find(pattern, connection);
	}

	/**
	 * The signer with the reference (its access token), or null.
	 */
	public WflPfStepSigner findBySignerRef(String signerRef, Connection connection) throws SQLException
	{
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setAccessToken(signerRef);
		List<WflPfStepSigner> found = find(pattern, connection);
		// With several matches, the first one found is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The names of the signers, separated by commas.
	 */
	public static String signerNames(List<WflPfStepSigner> signers)
	{
		// An empty list gives an empty string. A null username appears as "null", since
		// StringJoiner appends null that way.
		return signers.stream().map(WflPfStepSigner::getUsername).collect(Collectors.joining(", "));
	}

	/**
	 * Stores the step signer: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WflPfStepSigner entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}

	/**
	 * Notes in the state whether the internal signer copied into a portfolio has a name (a user or
	 * group name), so that one can be given to him.
	 */
	public void resolveSigner(WflPfStepSigner signer, SignerNameState state)
	{
		// A blank or whitespace-only name counts as missing.
		state.setNameMissing(signer.getUsername() == null || signer.getUsername().trim().isEmpty());
	}

	/**
	 * Stores a new signer of a portfolio, not yet reminded.
	 */
	@Override
	public void insert(WflPfStepSigner signer, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Only a null flag is replaced; an explicit true is kept.
		if (signer.isReminded() == null)
		{
			signer.setReminded(Boolean.FALSE);
		}
		super.insert(signer, connection);
	}
}
