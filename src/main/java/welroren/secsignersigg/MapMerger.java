package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Joins maps.
 */
public final class MapMerger
{
	private MapMerger()
	{
	}

	/**
	 * A new map with the entries of the first map and then those of the second (which replace
	 * entries of the same key).
	 */
	public static <K, V> Map<K, V> merge(Map<? extends K, ? extends V> first, Map<? extends K, ? extends V> second)
	{
		// Insertion order keeps first's keys in place; a key also in second keeps its place but
		// takes second's value.
		Map<K, V> merged = new LinkedHashMap<>(first);
		merged.putAll(second);
		return merged;
	}
}
