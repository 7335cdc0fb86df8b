package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.RegistAuth;

/**
 * Data access for the registration authorities.
 */
public class RegistAuthDao extends BaseDao<RegistAuth>
{
	public RegistAuthDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected RegistAuth newEntity()
	{
		return new RegistAuth();
	}

	/**
	 * Clears the email group of the registration authorities matching the pattern.
	 *
	 * @return the number of authorities changed
	 */
	public long removeEmailGroupReference(RegistAuth pattern, Connection connection) throws SQLException, QueryException, ConfigException
	{
		// Nothing else is set on it, so only the email group is written.
		RegistAuth values = new RegistAuth();
		// a field with a condition and no value is written as NULL
		values.addCondition("emailGroupId", BaseConfig.EQ, null);
		return update(values, pattern, connection);
	}
}
