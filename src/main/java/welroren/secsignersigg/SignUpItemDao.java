package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.SignUpItem;

/**
 * DAO for the fields of the sign-up forms.
 */
public class SignUpItemDao extends BaseDao<SignUpItem>
{
	/**
	 * Both contexts go to BaseDao unchanged; this DAO adds no state of its own.
	 */
	public SignUpItemDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SignUpItem newEntity()
	{
		return new SignUpItem();
	}

	/**
	 * The fields of a form that has none stored, not saved: the e-mail address, which is the user
	 * name, then first and last name, all mandatory.
	 */
	public static List<SignUpItem> defaultItems()
	{
		List<SignUpItem> items = new ArrayList<>();
		String[] names = { "email", "firstname", "lastname" };
		for (int i = 0; i < names.length; i++)
		{
			SignUpItem item = new SignUpItem();
			// The column index is the position in the array, so the e-mail field is index 0 and is
			// the only one flagged for the user name below.
			item.setColumnIndex(i);
			item.setColumnName(names[i]);
			item.setColumnAlias("");
			item.setMandatoryColumn(Boolean.TRUE);
			item.setForUserName(i == 0);
			items.add(item);
		}
		return items;
	}

	/**
	 * Deletes the fields of the sign-up configuration.
	 *
	 * @return the number of fields deleted
	 */
	public long deleteBySignUpConfId(Long signUpConfId, Connection connection) throws SQLException, ConfigException
	{
		SignUpItem pattern = newEntity();
		// Only the configuration ID is set on the pattern; the other fields keep what newEntity
		// gave them.
		pattern.setSignUpConfId(signUpConfId);
		return delete(pattern, connection);
	}
}
