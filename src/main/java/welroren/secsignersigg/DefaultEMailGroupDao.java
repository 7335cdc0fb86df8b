package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Text;

/**
 * Data access for text keys (Text).
 */
public class DefaultEMailGroupDao extends BaseDao<Text>
{
	public DefaultEMailGroupDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Text newEntity()
	{
		return new Text();
	}

	/**
	 * Inserts and returns a new text key.
	 */
	public Text createEntry(Connection connection) throws SQLException, ConfigException, QueryException
	{
		Text text = new Text();
		insert(text, connection);
		return text;
	}
}
