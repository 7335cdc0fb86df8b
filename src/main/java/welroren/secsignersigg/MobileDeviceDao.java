package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;

/**
 * DAO for the mobile devices of the SecSign IDs.
 */
public class MobileDeviceDao extends BaseDao<MobileDevice>
{
	public MobileDeviceDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected MobileDevice newEntity()
	{
		return new MobileDevice();
	}

	/**
	 * The devices of the SecSign ID with the device hash.
	 */
	public List<MobileDevice> findByDeviceHash(Long secSignIdId, byte[] deviceHash, Connection connection) throws AuthException
	{
		// Only the SecSign ID and the device hash are set on the pattern handed to find.
		MobileDevice pattern = newEntity();
		pattern.setSecSignIdId(secSignIdId);
		pattern.setDeviceHash(deviceHash);
		try
		{
			return find(pattern, connection);
		}
		catch (SQLException e)
		{
			// A SQL failure becomes an AuthException with code 10 that keeps the cause and names
			// the SecSign ID.
			throw new AuthException("Cannot read the mobile devices of SecSign ID " + secSignIdId + ": " + e.getMessage(), 10, e);
		}
	}

	/**
	 * Deletes the device with the id.
	 *
	 * @return the number of devices deleted
	 */
	public long delete(Long id, Connection connection) throws SQLException, ConfigException
	{
		// The pattern carries only the id, so the count returned is that of the pattern delete for
		// that id.
		MobileDevice pattern = newEntity();
		pattern.setId(id);
		return delete(pattern, connection);
	}
}
