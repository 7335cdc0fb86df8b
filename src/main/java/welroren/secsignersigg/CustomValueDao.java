package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.PersonDataType;

/**
 * DAO for the person data types, the custom values of the sign-up forms.
 */
public class CustomValueDao extends BaseDao<PersonDataType>
{
	public CustomValueDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PersonDataType newEntity()
	{
		return new PersonDataType();
	}

	/**
	 * Creates a person data type of the org with the name; the org's existing one of that name and
	 * kind is reused.
	 *
	 * @return its id
	 */
	public Long createCustomValue(Connection connection, String name, Long orgId, boolean external) throws SQLException, ConfigException
	{
		PersonDataType type = newEntity();
		type.setOrgId(orgId);
		type.setName(name);
		type.setExternal(external);
		// The first type found with these values is returned, so calling again with the same org,
		// name and kind gives the same id instead of a second row.
		for (PersonDataType found : find(type, connection))
		{
			return found.getId();
		}
		try
		{
			insert(type, connection);
		}
		catch (QueryException e)
		{
			// A failed insert is reported as a ConfigException that names the type.
			throw new ConfigException("Cannot create the person data type '" + name + "': " + e.getMessage(), e);
		}
		return type.getId();
	}
}
