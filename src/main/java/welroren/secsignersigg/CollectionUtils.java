package welroren.secsignersigg;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>Null-safe collection helpers. Where elements are compared (merge, intersect), entities
 * ({@link BaseConfig}) with an id count as the same when class and id match, since two reads of
 * one row give two objects.
 */
public final class CollectionUtils
{
	private CollectionUtils()
	{
	}

	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m)
	{
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c)
	{
		return !isEmpty(c);
	}

	public static boolean isNotEmpty(Map<?, ?> m)
	{
		return !isEmpty(m);
	}

	/**
	 * Alias of isEmpty, as are the other differently named wrappers below.
	 */
	public static boolean isNullOrEmpty(Collection<?> c)
	{
		return isEmpty(c);
	}

	public static boolean isEmptyMap(Map<?, ?> m)
	{
		return isEmpty(m);
	}

	public static boolean hasEntries(Map<?, ?> m)
	{
		return !isEmpty(m);
	}

	/**
	 * 0 for null.
	 */
	public static int size(Collection<?> c)
	{
		return c == null ? 0 : c.size();
	}

	/**
	 * The first element, or null for a null or empty list.
	 */
	public static <T> T first(List<T> list)
	{
		return isEmpty(list) ? null : list.get(0);
	}

	public static <T> T firstOrNull(List<T> list)
	{
		return first(list);
	}

	public static <T> List<T> emptyIfNull(List<T> list)
	{
		// For a null list the result is immutable; adding to it throws
		// UnsupportedOperationException.
		return list == null ? Collections.emptyList() : list;
	}

	public static <T> List<T> nullToEmpty(List<T> list)
	{
		return emptyIfNull(list);
	}

	/**
	 * A modifiable set of the values in their order.
	 */
	@SafeVarargs
	public static <T> Set<T> asSet(T... values)
	{
		// Duplicates collapse to their first occurrence, and the order is kept.
		return new LinkedHashSet<>(Arrays.asList(values));
	}

	public static Set<String> setOf(String[] values)
	{
		return asSet(values);
	}

	public static Set<String> newSet(String[] values)
	{
		return asSet(values);
	}

	/**
	 * A modifiable list of the values.
	 */
	public static <T> List<T> asList(T[] values)
	{
		return new ArrayList<>(Arrays.asList(values));
	}

	public static List<String> toList(String[] values)
	{
		return asList(values);
	}

	/**
	 * An array of the elements' most specific common class; null for a null or empty list.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(List<T> list)
	{
		if (isEmpty(list))
		{
			return null;
		}
		// Nulls are skipped. The type climbs the superclass chain until every element fits, so
		// Integer and Long give Number[]. Interfaces are ignored, so String and StringBuilder give
		// Object[]. A list of only nulls gives Object[].
		Class<?> type = null;
		for (T element : list)
		{
			if (element != null)
			{
				if (type == null)
				{
					type = element.getClass();
				}
				while (!type.isInstance(element))
				{
					type = type.getSuperclass();
				}
			}
		}
		return list.toArray((T[]) Array.newInstance(type == null ? Object.class : type, list.size()));
	}

	/**
	 * The elements' texts joined by the separator; "" for null.
	 */
	public static String join(Collection<?> c, String separator)
	{
		// Null elements appear as "null".
		return c == null ? "" : c.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * A new list with the elements of both, duplicates kept.
	 */
	public static <T> List<T> union(List<T> a, List<T> b)
	{
		List<T> all = new ArrayList<>(emptyIfNull(a));
		all.addAll(emptyIfNull(b));
		return all;
	}

	/**
	 * Adds the elements of source that target does not hold yet to target and returns it.
	 */
	public static <C extends Collection<T>, T> C merge(C target, Collection<? extends T> source)
	{
		if (source != null)
		{
			for (T element : source)
			{
				// The target grows inside the loop, so duplicates within source are also added
				// only once. The cost is target size times source size.
				if (target.stream().noneMatch(t -> same(t, element)))
				{
					target.add(element);
				}
			}
		}
		return target;
	}

	/**
	 * A new list with the elements of a that b also holds.
	 */
	public static <T> List<T> intersect(List<T> a, List<T> b)
	{
		// Keeps a's order and its duplicates.
		return emptyIfNull(a).stream().filter(x -> emptyIfNull(b).stream().anyMatch(y -> same(x, y)))
			.collect(Collectors.toList());
	}

	private static boolean same(Object a, Object b)
	{
		// Only a's id is checked. When a has an id and b does not, they are not the same; when a
		// has no id, equals decides.
		if (a instanceof BaseConfig && b instanceof BaseConfig && ((BaseConfig) a).getId() != null)
		{
			return a.getClass() == b.getClass() && ((BaseConfig) a).getId().equals(((BaseConfig) b).getId());
		}
		return Objects.equals(a, b);
	}
}
