package welroren.secsignersigg;

import java.util.Map;

/**
 * <p>Lookups in maps.
 */
public final class MapUtil
{
	private MapUtil()
	{
	}

	/**
	 * The value of the first of the keys that has a value (not null or empty) in the map; null if
	 * none has.
	 */
	public static String getFirstValue(Map<String, String> map, String... keys)
	{
		if (map == null)
		{
			return null;
		}
		for (String key : keys)
		{
			// Empty values are skipped like missing keys; keys after the first hit are not looked
			// at.
			if (StringUtils.isNotEmpty(map.get(key)))
			{
				return map.get(key);
			}
		}
		return null;
	}
}
