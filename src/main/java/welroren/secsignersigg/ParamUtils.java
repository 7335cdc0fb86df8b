package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Reads values from request parameter maps (parsed JSON). Where several keys are given, they
 * are other names of one parameter: the value of the first key that has one is taken.
 */
public final class ParamUtils
{
	private ParamUtils()
	{
	}

	/**
	 * The value of the first key that has one, as it is (cast to what the caller takes); null if
	 * none has.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(Map<?, ?> params, String... keys)
	{
		// A null map gives null for every key.
		if (params != null)
		{
			for (String key : keys)
			{
				Object value = params.get(key);
				// A key mapped to null counts as absent, so the next alias is tried.
				if (value != null)
				{
					// The cast is unchecked, so a value of the wrong type fails with
					// ClassCastException where the caller assigns it, not here.
					return (T) value;
				}
			}
		}
		return null;
	}

	public static <T> T get(Map<?, ?> params, String key)
	{
		return getValue(params, key);
	}

	public static <T> T getParam(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	public static <T> T getParamMap(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	public static <T> T getNestedMap(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	public static <T> T getMap(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	public static <T> List<T> getList(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	public static Object getFirst(Map<?, ?> params, String... keys)
	{
		return getValue(params, keys);
	}

	/**
	 * The value as text; null if there is none.
	 */
	public static String getString(Map<?, ?> params, String... keys)
	{
		Object value = getValue(params, keys);
		return value == null ? null : value.toString();
	}

	/**
	 * A number or numeric text as Long; null if there is none or the text is blank.
	 *
	 * @throws NumberFormatException if the text is not a number
	 */
	public static Long getLong(Map<?, ?> params, String... keys)
	{
		Object value = getValue(params, keys);
		// longValue truncates, so 2.9 becomes 2.
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		// Text is trimmed, so " 42 " gives 42. "4.2" throws NumberFormatException.
		return value == null || value.toString().isBlank() ? null : Long.valueOf(value.toString().trim());
	}

	public static Integer getInteger(Map<?, ?> params, String... keys)
	{
		Long value = getLong(params, keys);
		// A value outside the int range throws ArithmeticException instead of wrapping.
		return value == null ? null : Math.toIntExact(value);
	}

	/**
	 * A Boolean, the text "true" (any case) or a number other than 0 as true; null if there is
	 * no value.
	 */
	public static Boolean getBoolean(Map<?, ?> params, String... keys)
	{
		Object value = getValue(params, keys);
		if (value == null || value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// Any text other than "true" (for example "yes" or "1") gives false. A number such as 0.5
		// gives true.
		return value instanceof Number ? ((Number) value).doubleValue() != 0 : Boolean.valueOf(value.toString().trim());
	}

	public static Boolean getFlag(Map<?, ?> params, String... keys)
	{
		return getBoolean(params, keys);
	}

	/**
	 * False where {@link #getBoolean} gives false or null.
	 */
	public static boolean isTrue(Map<?, ?> params, String... keys)
	{
		return Boolean.TRUE.equals(getBoolean(params, keys));
	}

	/**
	 * Whether the entry is switched off (its flag "disabled" is set).
	 */
	public static boolean isDisabled(Map<?, ?> params)
	{
		return isTrue(params, "disabled");
	}

	/**
	 * Page numbers given as a list of numbers or as text ("1, 3"); null if there are none.
	 *
	 * @throws NumberFormatException if an item is not a number
	 */
	public static List<Long> getPageList(Map<?, ?> params, String key)
	{
		Object value = getValue(params, key);
		if (value == null)
		{
			return null;
		}
		List<Long> pages = new java.util.ArrayList<>();
		// A value that is not a list is split on commas, so "1, 3" gives 1 and 3. Null and blank
		// items are skipped, so "1,,3" also gives [1, 3].
		Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : java.util.Arrays.asList(value.toString().split(","));
		for (Object item : items)
		{
			if (item instanceof Number)
			{
				pages.add(((Number) item).longValue());
			}
			else if (item != null && !item.toString().isBlank())
			{
				pages.add(Long.valueOf(item.toString().trim()));
			}
		}
		return pages;
	}

	public static boolean isFlagSet(Map<?, ?> params, String key)
	{
		return isTrue(params, key);
	}

	public static boolean containsKey(Map<?, ?> params, Object key)
	{
		return params != null && params.containsKey(key);
	}

	public static boolean hasKey(Map<?, ?> params, String key)
	{
		return containsKey(params, key);
	}

	/**
	 * Whether the value is a number or text of decimal digits.
	 */
	public static boolean isNumeric(Map<?, ?> params, Object key)
	{
		Object value = params == null ? null : params.get(key);
		return value instanceof Number || value != null && StringUtils.isNumeric(value.toString().trim());
	}

	/**
	 * Whether both maps have a value under the key that is not empty.
	 */
	public static boolean isComparableByKey(Map<?, ?> a, Map<?, ?> b, String key)
	{
		return StringUtils.isNotEmpty(getString(a, key)) && StringUtils.isNotEmpty(getString(b, key));
	}

	/**
	 * The keys mapped to the values of the same index, in order.
	 */
	public static Map<String, String> toMap(String[] keys, String[] values)
	{
		Map<String, String> map = new LinkedHashMap<>();
		// values must have at least as many entries as keys, or this throws
		// ArrayIndexOutOfBoundsException. Extra values are ignored. For duplicate keys the later
		// value wins.
		for (int i = 0; i < keys.length; i++)
		{
			map.put(keys[i], values[i]);
		}
		return map;
	}
}
