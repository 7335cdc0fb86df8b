package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.SmsProvConfig;

/**
 * DAO for the SMS provider settings of the organisations.
 */
public class SmsProvConfigDao extends BaseDao<SmsProvConfig>
{
	public SmsProvConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmsProvConfig newEntity()
	{
		return new SmsProvConfig();
	}

	/**
	 * The number of stored SMS provider settings.
	 */
	public long countAll(Connection connection) throws SQLException
	{
		// A fresh entity with no fields set is the condition, so rows of every org are counted.
		return count(newEntity(), connection);
	}
}
