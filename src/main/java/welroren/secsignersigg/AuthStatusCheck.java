package welroren.secsignersigg;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * <p>The state of a SecSign ID before a two-step authentication, for the handler that asks: whether
 * the password of the request ("secsignid", "password") is the SecSign ID's, whether its password
 * must be reset (it has none), whether its user has a mobile device, and so the onboarding state:
 * ONBOARDING_FINISHED with a password and a device, else ONBOARDING_PENDING.
 */
public class AuthStatusCheck
{
	private final AbstractRestHandler handler;

	public AuthStatusCheck(AbstractRestHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * The state: "pwdcorrect", "resetpwd", "hasdevice", "status".
	 *
	 * @param checkPassword whether the password of the request is checked (else it counts as correct)
	 * @throws PortalException (404) if there is no such SecSign ID
	 */
	public Map<String, Object> check(boolean checkPassword, RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		String name = handler.getParam("secsignid");
		SecSignID id = new SecSignIdDao2(context, DbContext.current()).findByName(name, null, false, connection);
		if (id == null)
		{
			throw new PortalException("SecSign ID '" + name + "' does not exist.", 404);
		}
		// A password counts as set only when both hash and salt are stored; if either is missing,
		// a reset is reported.
		boolean hasPassword = id.getPsk() != null && id.getPskSalt() != null;
		String password = handler.getParam("password");
		// Precedence makes this !checkPassword || (hasPassword && password != null && match), so
		// with checking off it is true even without a stored password.
		boolean correct = !checkPassword || hasPassword && password != null && MessageDigest.isEqual(Base64.getDecoder().decode(id.getPsk()),
				SecSignIdDao2.passwordKey(password, Base64.getDecoder().decode(id.getPskSalt())));
		// Used as a search pattern with only the SecSign ID id set, so any device of that ID
		// matches.
		MobileDevice devices = new MobileDevice();
		devices.setSecSignIdId(id.getId());
		boolean hasDevice = !DaoFactory.getDao(MobileDeviceDao.class).find(devices, connection).isEmpty();
		Map<String, Object> state = new LinkedHashMap<>();
		state.put("pwdcorrect", correct);
		state.put("resetpwd", !hasPassword);
		state.put("hasdevice", hasDevice);
		// Finished needs both a password and a device; either one alone is still pending.
		state.put("status", hasPassword && hasDevice ? "ONBOARDING_FINISHED" : "ONBOARDING_PENDING");
		return state;
	}
}
