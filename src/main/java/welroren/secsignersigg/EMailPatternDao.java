package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailPattern;

/**
 * Data access for the email templates of email groups.
 */
public class EMailPatternDao extends BaseDao<EMailPattern>
{
	public EMailPatternDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected EMailPattern newEntity()
	{
		return new EMailPattern();
	}

	/**
	 * @return the number of templates deleted
	 */
	public long deleteByPattern(EMailPattern pattern, Connection connection) throws SQLException, ConfigException
	{
		// The caller's pattern goes to delete unchanged, so the fields the caller sets decide
		// which templates are removed.
		return delete(pattern, connection);
	}
}
