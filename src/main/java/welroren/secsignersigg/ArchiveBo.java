package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.archive.bo.ArchPortfolio;

/**
 * Data access for the workflow portfolios stored in archives.
 */
public class ArchiveBo extends BaseDao<ArchPortfolio>
{
	public ArchiveBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ArchPortfolio newEntity()
	{
		return new ArchPortfolio();
	}

	/**
	 * The archive entry of the portfolio in the archive directory, or null.
	 */
	public ArchPortfolio findPortfolio(Long portfolioId, String directoryName, Connection connection) throws SQLException
	{
		ArchPortfolio pattern = new ArchPortfolio();
		pattern.setPortfolioId(portfolioId);
		pattern.setDirectoryName(directoryName);
		// Only the portfolio id and directory name are set in the pattern. If several rows match,
		// the first that find returns is used.
		List<ArchPortfolio> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}
}
