package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The workflow contexts of the dashboard menu by menu key, each an entry with its
 * "wrkflcontextindex", "menuitemlabel" and "shortname".
 */
public class ContextNamesMap extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The entries in menu order: by their context index (entries without one last), then by key.
	 */
	public static ContextNamesMap sorted(Map<String, Object> names)
	{
		List<Map.Entry<String, Object>> entries = new ArrayList<>(names.entrySet());
		// Indices compare as longs. A missing or non-numeric index sorts last. Example: indices 3,
		// none and 1 give the order 1, 3, none. Equal indices fall back to the key, with a null
		// key first.
		entries.sort(Comparator.comparing((Map.Entry<String, Object> e) -> index(e.getValue()), Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(Map.Entry::getKey, Comparator.nullsFirst(Comparator.naturalOrder())));
		// LinkedHashMap keeps insertion order, which here is the sorted order.
		ContextNamesMap sorted = new ContextNamesMap();
		for (Map.Entry<String, Object> e : entries)
		{
			sorted.put(e.getKey(), e.getValue());
		}
		return sorted;
	}

	private static Long index(Object entry)
	{
		Object index = entry instanceof Map ? ((Map<?, ?>) entry).get("wrkflcontextindex") : null;
		// longValue truncates, so an index of 2.7 sorts as 2.
		return index instanceof Number ? Long.valueOf(((Number) index).longValue()) : null;
	}
}
