package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Checks the names (SecSign IDs) a user may be given in an organisation.
 */
public class NameValidator
{
	/** The longest name the SecSignID table holds. */
	static final int MAX_LENGTH = 255;

	/**
	 * Refuses (400) a blank name, one longer than {@value #MAX_LENGTH} characters, and one with
	 * white space, control characters or a comma (lists of names are comma-separated).
	 *
	 * @throws ServiceException if the organisation does not exist
	 */
	public void validateUsername(String username, Long orgId, Connection connection) throws ServiceException, PortalException
	{
		if (username == null || username.isBlank())
		{
			throw new PortalException("The user name is empty.", 400);
		}
		if (username.length() > MAX_LENGTH)
		{
			throw new PortalException("The user name is longer than " + MAX_LENGTH + " characters.", 400);
		}
		for (int i = 0; i < username.length(); i++)
		{
			char c = username.charAt(i);
			// isWhitespace refuses spaces, tabs and line breaks; isISOControl refuses U+0000 to
			// U+001F and U+007F to U+009F.
			if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ',')
			{
				throw new PortalException("The user name '" + username + "' contains a character not allowed in names.", 400);
			}
		}
		try
		{
			// The org is only looked up once the name passes, so a bad name gives 400 even without
			// an org. A null orgId counts as no org.
			if (orgId == null || DaoFactory.getDao(OrgHierarchy.class).findById(orgId, connection) == null)
			{
				throw new ServiceException("There is no org " + orgId + " to give names in.");
			}
		}
		catch (SQLException e)
		{
			// A read failure also becomes a ServiceException, keeping the cause.
			throw new ServiceException("Cannot read org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
