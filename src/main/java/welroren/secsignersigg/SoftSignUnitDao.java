package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.List;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for software signing units (SoftSignUnit).
 */
public class SoftSignUnitDao extends BaseDao<SoftSignUnit>
{
	public SoftSignUnitDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SoftSignUnit newEntity()
	{
		return new SoftSignUnit();
	}

	/**
	 * The soft sign units of the user in the org.
	 */
	public List<SoftSignUnit> findByUser(Long userIdId, Long orgId, Connection connection) throws SQLException
	{
		SoftSignUnit pattern = newEntity();
		pattern.setUserIdId(userIdId);
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}

	/**
	 * The seal's signing unit of the remote signature provider: the soft key of the provider's
	 * sign unit, or null if the provider names none.
	 *
	 * @throws ConfigException if the named unit is not stored or its key does not open
	 */
	public SealSigner findSealSigner(RemoteSigProv provider, Connection connection) throws SQLException, ConfigException
	{
		// A provider without a sign unit id uses no soft key, so null is returned here instead of
		// an error.
		if (provider.getSignUnitId() == null)
		{
			return null;
		}
		SoftSignUnit unit = findById(provider.getSignUnitId(), connection);
		if (unit == null)
		{
			throw new ConfigException("The sign unit " + provider.getSignUnitId() + " of " + provider + " does not exist.");
		}
		// The factory opens the stored unit; a key that does not open surfaces as the
		// ConfigException the method declares.
		return requestContext.getSignUnitFactory().open(unit, connection);
	}

	/**
	 * Checks the password given for a sign unit against the one it keeps: it must be the same,
	 * not be the initial one (unless allowed) and not be older than the maximum age.
	 *
	 * @param changed       when the kept password was set, or null if unknown
	 * @param maxAgeMinutes the maximum age of a password, or null (or 0) for any
	 * @throws ParameterException if the password is wrong (2002), initial (2003) or too old (2004)
	 */
	public static void checkPassword(String kept, Date changed, Long maxAgeMinutes, String password, boolean allowInitial, boolean initial)
		throws ParameterException
	{
		// MessageDigest.isEqual compares every byte instead of stopping at the first difference. A
		// null on either side counts as wrong, so a null password never matches a null kept one.
		if (null == kept || null == password
			|| !MessageDigest.isEqual(kept.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
		{
			throw new ParameterException(2002, false, "The password of the sign unit is wrong.");
		}
		// Checked only after the password is proven right, so 2003 is never given for a wrong
		// password.
		if (initial && !allowInitial)
		{
			throw new ParameterException(2003, false, "The initial password of the sign unit has to be changed first.");
		}
		// Example: maxAgeMinutes 90 gives 5,400,000 ms. A password set at t is refused only after
		// t + 5,400,000, not at that instant. Null or 0 disables the check.
		if (null != changed && null != maxAgeMinutes && maxAgeMinutes > 0
			&& changed.getTime() + maxAgeMinutes * 60000L < System.currentTimeMillis())
		{
			throw new ParameterException(2004, false, "The password of the sign unit is older than " + maxAgeMinutes + " minutes.");
		}
	}
}
