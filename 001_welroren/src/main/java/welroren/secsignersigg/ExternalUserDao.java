package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.ExternalUser;

/**
 * DAO for the external users (signers outside the organisation).
 */
public class ExternalUserDao extends BaseDao<ExternalUser>
{
	public ExternalUserDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExternalUser newEntity()
	{
		return new ExternalUser();
	}

	/**
	 * The number of external users.
	 */
	public long count(Connection connection) throws SQLException
	{
		return count(newEntity(), connection);
	}

	/**
	 * The external user of the org with the e-mail address, or null (also for a null address).
	 */
	public ExternalUser findByEmail(String emailAddress, Long orgId, Connection connection) throws SQLException
	{
		if (emailAddress == null)
		{
			return null;
		}
		ExternalUser pattern = newEntity();
		pattern.setEmailAddress(emailAddress);
		pattern.setOrgId(orgId);
		List<ExternalUser> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Gives the external users with the e-mail address hash the user id.
	 *
	 * @return the number of external users changed
	 */
	public long assignUserId(String emailAddressSha256, Long userIdId, Connection connection)
		throws SQLException, QueryException, ConfigException
	{
		ExternalUser values = newEntity();
		values.setUserIdId(userIdId);
		ExternalUser where = newEntity();
		where.setEmailAddressSha256(emailAddressSha256);
		return update(values, where, connection);
	}

	/**
	 * The external users of the org in which one of the fields starts with the text (ignoring
	 * case), in the order of the sort fields; at most maxResults of them.
	 *
	 * @throws QueryException if a field is not a column of ExternalUser
	 */
	public List<ExternalUser> search(String text, String[] fields, String sortFields, boolean ascending, long maxResults, Long orgId,
		Connection connection) throws SQLException, QueryException
	{
		ExternalUser pattern = newEntity();
		pattern.setOrgId(orgId);
		pattern.addCondition(TextSearch.anyField(ExternalUser::new, text, true, fields));
		pattern.setOrderBy(TextSearch.order(sortFields, ascending));
		List<ExternalUser> found = find(pattern, connection);
		return found.size() > maxResults ? found.subList(0, (int) maxResults) : found;
	}
}
