package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflStepSigner;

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
		// A null SecSign ID returns before any database access.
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
			// required is passed on to the lookup. A missing user that is not required gives a
			// null SecSign ID and so a null profile.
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
			// secSignId is non-null here, because getProfile returns for null before it touches
			// the database.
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
			// The column and the value are both lower-cased, so the match ignores case.
			// Locale.ROOT keeps the value's lower-casing independent of the server's default
			// locale.
			pattern.setColumnFunction("emailAddress", BaseConfig.LOWER);
			// emailAddress must not be null. The NullPointerException it would cause is not caught
			// by the handler below.
			pattern.setEmailAddress(emailAddress.toLowerCase(Locale.ROOT));
			// Limits the match to users whose UserId belongs to the org.
			pattern.addCondition("userIdId", BaseConfig.IN, orgUsers);
			List<IdProfile> found = DaoFactory.getDao(ProfileFactory.class).find(pattern, connection);
			if (found.isEmpty())
			{
				return null;
			}
			// When several users in the org share the address, only the first row the DAO returns
			// is used.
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

	/**
	 * The user's SecSign ID and names under the prefix ("createdby": "createdbyusername",
	 * "createdbyfirstname", "createdbylastname", "createdbyemail"); empty for no user.
	 */
	public Map<String, Object> getUserInfoMap(String prefix, Long userIdId) throws SQLException
	{
		// LinkedHashMap keeps the key order of the puts. For a known user all four keys are
		// present, even when their values are null.
		Map<String, Object> map = new LinkedHashMap<>();
		if (userIdId == null)
		{
			return map;
		}
		SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(userIdId, connection);
		IdProfile profile = DaoFactory.getDao(ProfileFactory.class).loadProfile(userIdId, connection);
		map.put(prefix + "username", secSignId == null ? null : secSignId.getSecSignId());
		map.put(prefix + "firstname", profile == null ? null : profile.getFirstName());
		map.put(prefix + "lastname", profile == null ? null : profile.getLastName());
		map.put(prefix + "email", profile == null ? null : profile.getEmailAddress());
		return map;
	}

	/**
	 * Fills the signer with the user of the SecSign ID in the org: his name, id (as the signer's
	 * SecSign ID id), title, names, e-mail address and mobile phone number from his profile.
	 *
	 * @return the signer
	 * @throws PortalException (404) if the org has no such user
	 */
	public WorkflStepSigner fillSigner(String username, Long orgId, WorkflStepSigner signer) throws PortalException
	{
		SecSignID secSignId = secSignIdService.findSecSignIdByUsername(username, orgId, true);
		IdProfile profile = getProfileForSecSignId(secSignId);
		signer.setUsername(secSignId.getSecSignId());
		signer.setSecSignIdId(secSignId.getUserIdId());
		if (profile != null)
		{
			signer.setTitle(profile.getTitle());
			signer.setFirstName(profile.getFirstName());
			signer.setLastName(profile.getLastName());
			signer.setEmailAddress(profile.getEmailAddress());
			signer.setMobilePhoneNr(profile.getMobilPhoneNr());
		}
		return signer;
	}

	/**
	 * How the signer is shown: "displayname" (his full name, else his user name or e-mail address),
	 * "firstname", "lastname", "title" and "email", for a user from his profile where the signer
	 * lacks them.
	 */
	public Map<String, Object> getSignerInfoMap(WorkflStepSigner signer)
	{
		String firstName = signer.getFirstName();
		String lastName = signer.getLastName();
		String title = signer.getTitle();
		String email = signer.getEmailAddress();
		// The profile is loaded only when the first name, last name or e-mail is missing. A
		// missing title alone does not trigger a load.
		if (signer.getSecSignIdId() != null && (firstName == null || lastName == null || email == null))
		{
			try
			{
				IdProfile profile = DaoFactory.getDao(ProfileFactory.class).loadProfile(signer.getSecSignIdId(), connection);
				if (profile != null)
				{
					// The signer's own non-null values win. Only the missing ones are taken from
					// the profile.
					firstName = firstName != null ? firstName : profile.getFirstName();
					lastName = lastName != null ? lastName : profile.getLastName();
					title = title != null ? title : profile.getTitle();
					email = email != null ? email : profile.getEmailAddress();
				}
			}
			catch (SQLException e)
			{
				// A database failure is only logged, and the map is built from the signer's own
				// values.
				Log.error(e, "Cannot read the id profile of user id " + signer.getSecSignIdId());
			}
		}
		// First "Ann" with no last name gives "Ann". With both names null the result is "", and
		// the display name falls back to the user name, then to the e-mail address.
		String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("displayname", !fullName.isEmpty() ? fullName : signer.getUsername() != null ? signer.getUsername() : email);
		map.put("firstname", firstName);
		map.put("lastname", lastName);
		map.put("title", title);
		map.put("email", email);
		return map;
	}

	/**
	 * The user's full name (first and last name of his profile), else his SecSign ID's name; null
	 * for no user.
	 */
	public String getFullName(Long userIdId) throws SQLException, PortalException
	{
		if (userIdId == null)
		{
			return null;
		}
		IdProfile profile = DaoFactory.getDao(ProfileFactory.class).loadProfile(userIdId, connection);
		// A profile with only one of the two names returns that name alone, with no leading or
		// trailing space.
		if (profile != null && (profile.getFirstName() != null || profile.getLastName() != null))
		{
			return ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " " + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
		}
		// Reached when there is no profile or the profile has neither name.
		SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(userIdId, connection);
		return secSignId == null ? null : secSignId.getSecSignId();
	}

	/**
	 * The profile of the user of the org with the name (SecSign ID), read on the connection; null
	 * if the org has no such user.
	 */
	public IdProfile resolve(String username, Long orgId, Connection connection) throws PortalException
	{
		// Uses the connection passed in, not the injected one. With required set to false, an
		// unknown user gives null instead of an error.
		SecSignID secSignId = secSignIdService.findSecSignIdByUsername(username, orgId, false);
		try
		{
			return secSignId == null ? null : DaoFactory.getDao(ProfileFactory.class).createProfile(secSignId, connection);
		}
		catch (SQLException e)
		{
			throw new PortalException("Cannot read the id profile of '" + username + "': " + e.getMessage(), e);
		}
	}
}
