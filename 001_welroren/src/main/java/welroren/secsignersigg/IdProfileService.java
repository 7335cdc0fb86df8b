package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * <p>Looks up the id profiles of users; a profile found comes with the user's SecSign ID.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class IdProfileService
{
	@Inject
	private Connection connection;

	@Inject
	private SecSignIdService2 secSignIdService;

	/**
	 * The profile of the SecSign ID's user; null for a null SecSign ID or a user without profile.
	 */
	public IdProfile getProfile(SecSignID secSignId) throws SQLException
	{
		return secSignId == null ? null : DaoFactory.getDao(ProfileFactory.class).createProfile(secSignId, connection);
	}

	/**
	 * The profile of the user with the username (SecSign ID) in the org; null if there is none
	 * and it is not required.
	 *
	 * @throws PortalException if a required user is missing or the database fails
	 */
	public IdProfile getProfile(String username, Long orgId, boolean required) throws PortalException
	{
		try
		{
			return getProfile(secSignIdService.findSecSignIdByUsername(username, orgId, required));
		}
		catch (SQLException e)
		{
			throw new PortalException("Cannot read the id profile of '" + username + "': " + e.getMessage(), e);
		}
	}

	/**
	 * As {@link #getProfile}; a database failure gives no profile.
	 */
	public IdProfile getProfileForSecSignId(SecSignID secSignId)
	{
		try
		{
			return getProfile(secSignId);
		}
		catch (SQLException e)
		{
			Log.error(e, "Cannot read the id profile of SecSign ID '" + secSignId.getSecSignId() + "'");
			return null;
		}
	}

	/**
	 * The profile of a user of the org with the e-mail address (ignoring case); null if there is
	 * none or the database fails.
	 */
	public IdProfile getProfileForEmail(String emailAddress, Long orgId)
	{
		try
		{
			UserId orgUsers = new UserId();
			orgUsers.setOrgId(orgId);
			IdProfile pattern = new IdProfile();
			pattern.setColumnFunction("emailAddress", BaseConfig.LOWER);
			pattern.setEmailAddress(emailAddress.toLowerCase(Locale.ROOT));
			pattern.addCondition("userIdId", BaseConfig.IN, orgUsers);
			List<IdProfile> found = DaoFactory.getDao(ProfileFactory.class).find(pattern, connection);
			if (found.isEmpty())
			{
				return null;
			}
			IdProfile profile = found.get(0);
			profile.setSecSignId(DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(profile.getUserIdId(), connection));
			return profile;
		}
		catch (SQLException | QueryException e)
		{
			Log.error(e, "Cannot read the id profile of e-mail address '" + emailAddress + "' in org " + orgId);
			return null;
		}
	}
}
