package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import welroren.mobile.bo.SecSignID;

/**
 * DAO for the SecSign IDs.
 */
public class SecSignIdDao2 extends BaseDao<SecSignID>
{
	/** PBKDF2 iterations of the stored password key (psk). */
	private static final int PSK_ITERATIONS = 100_000;

	public SecSignIdDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SecSignID newEntity()
	{
		return new SecSignID();
	}

	/**
	 * Stores the SecSign ID; a new one without id is keyed by its user id.
	 */
	@Override
	public void insert(SecSignID entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		if (entity.getId() == null)
		{
			// A new row without an id gets the user id as its id, so the two are equal.
			entity.setId(entity.getUserIdId());
		}
		super.insert(entity, connection);
	}

	/**
	 * The SecSign ID of the org with the name (ignoring case); null for none or a null name.
	 *
	 * @throws ConfigException with code 2 if it is required and there is none
	 */
	public SecSignID findByName(String name, Long orgId, boolean required, Connection connection) throws SQLException, ConfigException
	{
		SecSignID pattern = newEntity();
		// The pattern is lowercased, and the column is compared through LOWER, so "Alice" finds
		// "alice".
		pattern.setSecSignId(name == null ? null : name.toLowerCase(Locale.ROOT));
		pattern.setColumnFunction("secSignId", BaseConfig.LOWER);
		pattern.setOrgId(orgId);
		// A null name runs no query; it gives null, or code 2 if the ID is required.
		List<SecSignID> found = name == null ? List.of() : find(pattern, connection);
		if (found.isEmpty() && required)
		{
			throw new ConfigException(2, "SecSign ID '" + name + "' not found in org " + orgId + ".");
		}
		// With several matches, the first one is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * As {@link #findByName}, looking in the org and then in the orgs above it (a tenant's
	 * organisation).
	 */
	public SecSignID findByNameCascading(String name, Long orgId, boolean required, Connection connection) throws SQLException, ConfigException
	{
		// Each level is searched as not required, so only the end of the chain, where getParent is
		// null, decides whether the ID is missing.
		for (Long org = orgId; org != null; org = OrgHierarchy.getParent(org, connection))
		{
			SecSignID found = findByName(name, org, false, connection);
			if (found != null)
			{
				return found;
			}
		}
		if (required)
		{
			throw new ConfigException(2, "SecSign ID '" + name + "' not found in org " + orgId + " or above.");
		}
		return null;
	}

	/**
	 * The SecSign ID of the user id, or null (also for a null id).
	 */
	public SecSignID findByUserIdId(Long userIdId, Connection connection) throws SQLException
	{
		if (userIdId == null)
		{
			return null;
		}
		SecSignID pattern = newEntity();
		pattern.setUserIdId(userIdId);
		List<SecSignID> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Stores the login type of the SecSign ID.
	 */
	public void updateLoginType(SecSignID secSignId, Integer loginType, Connection connection) throws PortalException
	{
		SecSignID values = newEntity();
		// loginType must not be null.
		values.setLoginType(loginType.longValue());
		try
		{
			updateById(secSignId, values, connection);
		}
		catch (SQLException | QueryException | ConfigException e)
		{
			throw new PortalException("Cannot store the login type of SecSign ID '" + secSignId.getSecSignId() + "': " + e.getMessage(), 500, e);
		}
		// The entity in memory changes only after exactly one row was updated.
		secSignId.setLoginType(values.getLoginType());
	}

	/**
	 * Stores the password of the SecSign ID as a PBKDF2 key (psk) with a new random salt.
	 */
	public void updatePassword(SecSignID secSignId, String password, Connection connection)
		throws SQLException, QueryException, ConfigException
	{
		// A new 16-byte salt on every call means the same password gives a different psk each
		// time; the salt is 24 Base64 characters.
		byte[] salt = RandomBytes.generate(16);
		SecSignID values = newEntity();
		values.setPskSalt(Base64.getEncoder().encodeToString(salt));
		// A 256-bit key is 32 bytes, which is 44 Base64 characters.
		values.setPsk(Base64.getEncoder().encodeToString(passwordKey(password, salt)));
		updateById(secSignId, values, connection);
		secSignId.setPskSalt(values.getPskSalt());
		secSignId.setPsk(values.getPsk());
	}

	/**
	 * The PBKDF2-HMAC-SHA256 key of the password with the salt.
	 */
	static byte[] passwordKey(String password, byte[] salt)
	{
		try
		{
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, PSK_ITERATIONS, 256)).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			// This is unchecked, so callers declare no security exception.
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}

	private void updateById(SecSignID secSignId, SecSignID values, Connection connection) throws SQLException, QueryException, ConfigException
	{
		SecSignID where = newEntity();
		where.setId(Objects.requireNonNull(secSignId.getId(), "The SecSign ID has no id"));
		// Any count other than exactly one updated row is refused with code 2.
		if (update(values, where, connection) != 1)
		{
			throw new ConfigException(2, "SecSign ID '" + secSignId.getSecSignId() + "' not found.");
		}
	}
}
