package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * DAO for the id profiles of the user ids.
 */
public class ProfileFactory extends BaseDao<IdProfile>
{
	public ProfileFactory(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected IdProfile newEntity()
	{
		return new IdProfile();
	}

	/**
	 * The profile of the user id, or null (also for a null id).
	 */
	public IdProfile loadProfile(Long userIdId, Connection connection) throws SQLException
	{
		// Checked first, so no query runs for a null id.
		if (userIdId == null)
		{
			return null;
		}
		IdProfile pattern = newEntity();
		pattern.setUserIdId(userIdId);
		List<IdProfile> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The profile of the SecSign ID's user id, linked to the SecSign ID; null if it has none.
	 */
	public IdProfile createProfile(SecSignID secSignId, Connection connection) throws SQLException
	{
		// Nothing is created or stored here. An existing profile is only linked to the SecSign ID
		// in memory; the result is null if the user id has no profile.
		IdProfile profile = loadProfile(secSignId.getUserIdId(), connection);
		if (profile != null)
		{
			profile.setSecSignId(secSignId);
		}
		return profile;
	}

	/**
	 * The profile's columns (lower-cased names) with their values; no profile, an empty map.
	 */
	public static Map<String, Object> toMap(IdProfile profile)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		if (profile == null)
		{
			return map;
		}
		// The id column comes first under its own field name, followed by the defined attributes
		// in their order.
		map.put(profile.getIdFieldName().toLowerCase(Locale.ROOT), profile.getId());
		for (String attribute : profile.defAttributes())
		{
			try
			{
				// Names are lower-cased with the root locale, so "FirstName" becomes "firstname"
				// in every locale.
				map.put(attribute.toLowerCase(Locale.ROOT), getFieldValue(profile, attribute));
			}
			catch (IllegalAccessException | InvocationTargetException e)
			{
				// A field that cannot be read is a coding error, so it fails unchecked.
				throw new IllegalStateException("Cannot read IdProfile." + attribute, e);
			}
		}
		return map;
	}

	/**
	 * The profile of an external signer: the one the identity has, else one of its names and
	 * address.
	 */
	public static IdProfile createProfile(SignerIdentity identity)
	{
		// A profile the identity already has is returned itself, not copied, so changes to it
		// reach the identity.
		if (identity.getProfile() != null)
		{
			return identity.getProfile();
		}
		// The new profile has no id and is not stored.
		IdProfile profile = new IdProfile();
		profile.setFirstName(identity.getFirstName());
		profile.setLastName(identity.getLastName());
		profile.setTitle(identity.getTitle());
		profile.setEmailAddress(identity.getEmailAddress());
		return profile;
	}
}
