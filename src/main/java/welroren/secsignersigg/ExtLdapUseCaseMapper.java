package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * DAO for the permissions (use cases) of the LDAP connector types.
 */
public class ExtLdapUseCaseMapper extends BaseDao<ExtLdapUseCase>
{
	public ExtLdapUseCaseMapper(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExtLdapUseCase newEntity()
	{
		return new ExtLdapUseCase();
	}

	/**
	 * Whether the connector type is granted the permission.
	 */
	public boolean hasPermission(Long useCaseType, int permission, Connection connection) throws ConfigException
	{
		// Only the type and the permission are set. Any count above zero grants, so duplicate rows
		// change nothing.
		ExtLdapUseCase pattern = newEntity();
		pattern.setUseCaseType(useCaseType);
		pattern.setPermission(Long.valueOf(permission));
		try
		{
			return count(pattern, connection) > 0;
		}
		catch (SQLException e)
		{
			// A read failure throws instead of returning false, so it is never taken for a missing
			// permission.
			throw new ConfigException("Cannot read the permissions of LDAP use case type " + useCaseType + ": " + e.getMessage(), e);
		}
	}
}
