package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Turns the signer chosen for a placeholder into the signer parameters a workflow step's signer
 * is created from (the keys the request's signer entries have).
 */
public class PlaceholderMapper
{
	/**
	 * The signer's parameters: name, first and last name, title, e-mail address and mobile phone
	 * number; values that are not given are left out.
	 */
	public Map<String, Object> toMap(PlaceholderSigner signer)
	{
		// LinkedHashMap keeps the keys in the order they are put, so the result always lists them
		// in the order below.
		Map<String, Object> map = new LinkedHashMap<>();
		put(map, "name", signer.getSignerName());
		put(map, "firstname", signer.getFirstName());
		put(map, "lastname", signer.getLastName());
		put(map, "title", signer.getTitle());
		put(map, "emailaddress", signer.getEmailAddress());
		put(map, "mobilephonenr", signer.getMobilePhoneNr());
		return map;
	}

	private static void put(Map<String, Object> map, String key, String value)
	{
		// Only null is left out; an empty string is kept as a value.
		if (value != null)
		{
			map.put(key, value);
		}
	}
}
