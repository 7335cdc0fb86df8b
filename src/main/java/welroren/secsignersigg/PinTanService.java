package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.pintan.bo.PinTanAdmin;

/**
 * <p>The PIN/TAN settings of the orgs (e.g. how old a sign unit's password may be).
 */
public class PinTanService extends BaseDao<PinTanAdmin>
{
	/** The PIN type of a sign unit's password. */
	public static final int SIGN_UNIT_PASSWORD = 9;

	public PinTanService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PinTanAdmin newEntity()
	{
		return new PinTanAdmin();
	}

	/**
	 * The org's PIN/TAN settings for PINs of the type; the org's settings apply to every type. An
	 * org without settings gets settings that limit nothing.
	 */
	public PinTanAdmin a(Connection connection, int pinType, Long orgId) throws SQLException
	{
		PinTanAdmin pattern = newEntity();
		pattern.setOrgId(orgId);
		// A null org skips the query and counts as an org without settings.
		List<PinTanAdmin> found = null == orgId ? List.of() : find(pattern, connection);
		if (found.isEmpty())
		{
			Log.debug("Org " + orgId + " has no PIN/TAN settings for PIN type " + pinType + ".");
			// The unsaved pattern, with only the org id set, is the settings that limit nothing.
			// pinType only goes into the log and never into the query.
			return pattern;
		}
		return found.get(0);
	}
}
