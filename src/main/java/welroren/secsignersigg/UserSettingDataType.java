package welroren.secsignersigg;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * <p>The data types of user settings (UserSetting.dataTypeId) and of portfolio metadata
 * (WflMetaDataType.dataType): 1 text, 2 whole number, 3 date (yyyy-MM-dd), 4 boolean, 5 user (a
 * SecSign ID of the org).
 */
public class UserSettingDataType
{
	/**
	 * These values must match the literal case labels 1 to 5 in toTypeName and convert, which do
	 * not use the constants.
	 */
	public static final Integer TEXT = 1;
	public static final Integer NUMBER = 2;
	public static final Integer DATE = 3;
	/** A boolean setting, held in UserSetting.booleanValue. */
	public static final Integer BOOLEAN = 4;
	public static final Integer USER = 5;

	/**
	 * Looks up the user of a name in an org.
	 */
	public interface UserResolver
	{
		/**
		 * The user's profile, or null if the org has no such user.
		 */
		Object resolve(String username, Long orgId, Connection connection) throws PortalException;
	}

	/**
	 * As {@link DaoFactory} makes it; the conversions need no context.
	 */
	public UserSettingDataType(RequestContext requestContext, DbContext dbContext)
	{
	}

	/**
	 * The name of the data type, e.g. "boolean"; "type 9" for an unknown one.
	 */
	public static String toTypeName(int dataType)
	{
		switch (dataType)
		{
			case 1:
				return "text";
			case 2:
				return "number";
			case 3:
				return "date";
			case 4:
				return "boolean";
			case 5:
				return "user";
			default:
				return "type " + dataType;
		}
	}

	/**
	 * The value of the text as the data type: the text, a Long, a Date, a Boolean or the user's
	 * profile; null for no text.
	 *
	 * @throws PortalException (400) if the text is not of the type or names no user of the org
	 */
	public Object convert(String value, int dataType, Long orgId, UserResolver resolver, Connection connection) throws PortalException
	{
		// Only null or empty text means no value; whitespace-only text still goes on to the type
		// check.
		if (value == null || value.isEmpty())
		{
			return null;
		}
		try
		{
			switch (dataType)
			{
				case 2:
					return Long.valueOf(value.trim());
				case 3:
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// Strict parsing rejects fields out of range, such as month 13, instead of
					// rolling them into the next year.
					format.setLenient(false);
					return format.parse(value.trim());
				case 4:
					// Only true or false in any case pass; Boolean.valueOf alone would turn any
					// other text into false.
					if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false"))
					{
						throw new PortalException("The value '" + value + "' is no boolean.", 400);
					}
					return Boolean.valueOf(value.trim());
				case 5:
					Object user = resolver.resolve(value.trim(), orgId, connection);
					if (user == null)
					{
						throw new PortalException("The value '" + value + "' names no user of the org.", 400);
					}
					return user;
				default:
					return value;
			}
		}
		catch (NumberFormatException | ParseException e)
		{
			// E.g. "abc" as type 2 gives "The value 'abc' is no number." with status 400.
			throw new PortalException("The value '" + value + "' is no " + toTypeName(dataType) + ".", 400, e);
		}
	}
}
