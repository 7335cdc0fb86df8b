package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * <p>The SecSign IDs a request has looked up, by org and user id and by org and name (names
 * compared ignoring case).
 */
public class SecSignIdCache
{
	/**
	 * Keys are "orgId/userIdId"; a null part becomes "null", for example "null/5".
	 */
	private final Map<String, SecSignID> byUserIdId = new HashMap<>();
	private final Map<String, SecSignID> byName = new HashMap<>();

	public SecSignID getByUserIdId(Long userIdId, Long orgId)
	{
		return byUserIdId.get(orgId + "/" + userIdId);
	}

	public SecSignID getByName(String name, Long orgId)
	{
		// The name must not be null. Locale.ROOT keeps the lowercasing independent of the default
		// locale, so a Turkish locale does not change "I".
		return byName.get(orgId + "/" + name.toLowerCase(Locale.ROOT));
	}

	/**
	 * Adds the SecSign ID; null is ignored.
	 */
	public void put(SecSignID secSignId)
	{
		if (secSignId != null)
		{
			byUserIdId.put(secSignId.getOrgId() + "/" + secSignId.getUserIdId(), secSignId);
			// getSecSignId must not be null. A later put with the same key replaces the entry.
			byName.put(secSignId.getOrgId() + "/" + secSignId.getSecSignId().toLowerCase(Locale.ROOT), secSignId);
		}
	}
}
