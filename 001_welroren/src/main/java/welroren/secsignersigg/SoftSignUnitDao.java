package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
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
		if (provider.getSignUnitId() == null)
		{
			return null;
		}
		SoftSignUnit unit = findById(provider.getSignUnitId(), connection);
		if (unit == null)
		{
			throw new ConfigException("The sign unit " + provider.getSignUnitId() + " of " + provider + " does not exist.");
		}
		return new SoftKeySealSigner(unit);
	}
}
