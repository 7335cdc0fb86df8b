package welroren.secsignersigg;

import java.util.HexFormat;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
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
		// An empty pattern counts the external users of every org.
		return count(newEntity(), connection);
	}

	/**
	 * The external user of the org with the e-mail address, or null (also for a null address).
	 */
	public ExternalUser findByEmail(String emailAddress, Long orgId, Connection connection) throws SQLException
	{
		// A null address returns at once, and no query runs.
		if (emailAddress == null)
		{
			return null;
		}
		ExternalUser pattern = newEntity();
		pattern.setEmailAddress(emailAddress);
		pattern.setOrgId(orgId);
		List<ExternalUser> found = find(pattern, connection);
		// With several matches, the first one the query returns is taken.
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
		// Only userIdId is set. The where pattern holds only the hash, so every external user with
		// that hash is changed, whatever its org.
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
		// The limit is applied after every match is loaded. The cast cannot overflow, because
		// maxResults is below the list's int size here. The sublist is a view of found.
		return found.size() > maxResults ? found.subList(0, (int) maxResults) : found;
	}

	/**
	 * Stores the external signer with the e-mail address as an external user of the org, or
	 * updates the one stored: his phone number, title, names and language; the stored values stay
	 * where none is given. The address is also kept as its SHA-256 hash (hex), by which a later
	 * user of the portal is linked to it. greekEtc tells whether the names may hold letters beyond
	 * Latin (they are stored as given).
	 */
	public ExternalUser saveExternalUser(String emailAddress, String mobilePhoneNr, String title, String firstName, String lastName,
		String language, boolean greekEtc, Long orgId, Connection connection) throws SQLException, ConfigException, PortalException
	{
		ExternalUser values = newEntity();
		values.setMobilePhoneNr(mobilePhoneNr);
		values.setTitle(title);
		values.setFirstName(firstName);
		values.setLastName(lastName);
		values.setLanguage(language);
		try
		{
			ExternalUser stored = findByEmail(emailAddress, orgId, connection);
			if (stored != null)
			{
				ExternalUser where = newEntity();
				where.setId(stored.getId());
				update(values, where, connection);
				// The row is reloaded so the result shows stored values for the fields left null.
				return findById(stored.getId(), connection);
			}
			values.setEmailAddress(emailAddress);
			// The hash is taken over the lower-cased address in UTF-8 as 64 lower-case hex digits.
			// Addresses that differ only in case therefore share one hash.
			values.setEmailAddressSha256(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(emailAddress.toLowerCase().getBytes(StandardCharsets.UTF_8))));
			values.setOrgId(orgId);
			values.setDateCreated(new java.util.Date());
			insert(values, connection);
			return values;
		}
		catch (QueryException | NoSuchAlgorithmException e)
		{
			// Query and missing-algorithm errors become PortalException. SQLException passes
			// through unchanged.
			throw new PortalException("Cannot store the external user '" + emailAddress + "': " + e.getMessage(), e);
		}
	}
}
