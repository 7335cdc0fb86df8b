package welroren.secsignersigg;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

/**
 * <p>Comparisons and conversions of bean values.
 */
public final class BeanMapper
{
	private BeanMapper()
	{
	}

	/**
	 * Whether two values are equal; whole numbers of different types by value, dates by time.
	 */
	public static boolean isEqual(Object a, Object b)
	{
		// Whole numbers of any type compare by long value, so Integer 5 equals Long 5. With a
		// Double or Float, Objects.equals applies, so Integer 1 and Double 1.0 differ.
		if (a instanceof Number && b instanceof Number && !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float))
		{
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		if (a instanceof Date && b instanceof Date)
		{
			// By time, so a Timestamp and a Date of the same instant are equal.
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return Objects.equals(a, b);
	}

	/**
	 * Whether the flag is set and true (also as the text "true", any case).
	 */
	public static boolean isTrue(Object flag)
	{
		// Text is not trimmed here, so " true" is not true.
		return Boolean.TRUE.equals(flag) || flag instanceof String && Boolean.parseBoolean((String) flag);
	}

	/**
	 * The value as the given type: numbers and number texts to the number types, texts to
	 * Boolean, numbers and flags to String; a value that already has the type, or that cannot be
	 * converted, as it is.
	 *
	 * @throws NumberFormatException for a text that is no number given for a number type
	 */
	public static Object convert(Object value, Class<?> type)
	{
		if (value instanceof String && !type.isInstance(value))
		{
			String text = ((String) value).trim();
			if (type == Boolean.class || type == boolean.class)
			{
				// A blank or other text gives false.
				return Boolean.valueOf(text);
			}
			if (Number.class.isAssignableFrom(type) || type.isPrimitive())
			{
				// A blank text for a number type is passed on as null.
				value = text.isEmpty() ? null : new BigDecimal(text);
			}
		}
		try
		{
			// A Boolean becomes "true" or "false" here. Everything else goes to
			// BaseConfig.convert, whose SQLException becomes an IllegalArgumentException.
			return value instanceof Boolean && type == String.class ? value.toString() : BaseConfig.convert(value, type);
		}
		catch (SQLException e)
		{
			throw new IllegalArgumentException("Cannot convert the value to " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The value, or if it is null the supplier's.
	 */
	public static <T> T valueOrElse(T value, java.util.function.Supplier<T> orElse)
	{
		return value != null ? value : orElse.get();
	}

	/**
	 * The bean's readable properties under their lower-cased names (see {@link BeanAccessors}),
	 * without the excluded names; properties without a value only when includeNulls is set.
	 *
	 * @throws IllegalStateException if a getter fails
	 */
	public static java.util.Map<String, Object> toPropertyMap(Object bean, boolean includeNulls, String... excludedNames)
	{
		java.util.List<String> excluded = java.util.Arrays.asList(excludedNames);
		// Insertion order keeps the order the getters are returned in.
		java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
		for (java.util.Map.Entry<String, java.lang.reflect.Method> getter : BeanAccessors.getGetters(bean).entrySet())
		{
			// Keys are lower-cased, so an excluded name must be lower-case to match.
			if (excluded.contains(getter.getKey()))
			{
				continue;
			}
			try
			{
				Object value = getter.getValue().invoke(bean);
				if (value != null || includeNulls)
				{
					map.put(getter.getKey(), value);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot read " + bean.getClass().getSimpleName() + "." + getter.getKey(), e);
			}
		}
		return map;
	}

	/**
	 * Whether any of the texts is null or empty.
	 */
	public static boolean anyEmpty(String... values)
	{
		// No arguments give false. A blank but non-empty text does not count as empty.
		for (String value : values)
		{
			if (value == null || value.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the flag is set and false (also as the text "false", any case).
	 */
	public static boolean isFalse(Object flag)
	{
		return Boolean.FALSE.equals(flag) || flag instanceof String && ((String) flag).trim().equalsIgnoreCase("false");
	}

	/**
	 * Whether the flag is not set or not true.
	 */
	public static boolean isNotTrue(Object flag)
	{
		return !isTrue(flag);
	}

	/**
	 * Whether the flag is not set or not false.
	 */
	public static boolean isNotFalse(Object flag)
	{
		return !isFalse(flag);
	}

	/**
	 * The number of the text; null for no text or a blank one.
	 *
	 * @throws NumberFormatException if the text is no whole number
	 */
	public static Integer toInteger(String text)
	{
		return text == null || text.trim().isEmpty() ? null : Integer.valueOf(text.trim());
	}

	/**
	 * Whether one of the flags is set (true); null if neither flag is given.
	 */
	public static Boolean or(Boolean a, Boolean b)
	{
		// (null, false) gives false and (null, true) gives true. Null is returned only when both
		// are null.
		if (a == null && b == null)
		{
			return null;
		}
		return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b);
	}
}
