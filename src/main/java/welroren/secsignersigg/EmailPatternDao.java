package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WflPfEmailPattern;

/**
 * <p>The custom placeholders of portfolios' mails (a JSON object of placeholder names and values
 * per portfolio, see {@link EmailSenderBuilder#withPatternList(List)}).
 */
public class EmailPatternDao extends BaseDao<WflPfEmailPattern>
{
	public EmailPatternDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflPfEmailPattern newEntity()
	{
		return new WflPfEmailPattern();
	}

	/**
	 * Stores the custom placeholders of the portfolio's mails.
	 *
	 * @throws ConfigException if the pattern is no JSON object
	 */
	public void save(String pattern, Long portfolioId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		try
		{
			// Parsed only to check it; the raw string is stored. A pattern that is not a JSON
			// object fails here instead of later in withPatternList, where the same parse would
			// throw.
			AbstractRestHandler.fromJson(pattern);
		}
		catch (RuntimeException e)
		{
			// The parse reports bad input by unchecked exceptions, so RuntimeException is caught
			// and turned into a ConfigException.
			throw new ConfigException("The custom email pattern of portfolio " + portfolioId + " is no JSON object: " + e.getMessage(), e);
		}
		WflPfEmailPattern entity = new WflPfEmailPattern();
		entity.setPortfolioId(portfolioId);
		entity.setPattern(pattern);
		// Each call adds a row and replaces nothing. withPatternList applies the rows in order, so
		// a later pattern overrides an earlier one with the same name.
		insert(entity, connection);
	}

	/**
	 * The custom placeholders stored for the portfolio, in the order stored.
	 */
	public List<String> findPatterns(Long portfolioId, Connection connection) throws ConfigException
	{
		WflPfEmailPattern pattern = new WflPfEmailPattern();
		pattern.setPortfolioId(portfolioId);
		List<String> patterns = new ArrayList<>();
		try
		{
			// Matches on the portfolio id alone; an unknown portfolio gives an empty list.
			for (WflPfEmailPattern found : find(pattern, connection))
			{
				patterns.add(found.getPattern());
			}
		}
		catch (SQLException e)
		{
			throw new ConfigException("Cannot read the custom email patterns of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
		return patterns;
	}
}
