package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>The alignment of an email group's logo: stored as two numbers (horizontal: 1 left, 2 center,
 * 3 right; vertical: 1 top, 2 bottom) and shown as the text "horizontal,vertical", e.g.
 * "center,top".
 */
public final class AlignmentUtils
{
	private static final String[] HORIZONTAL = { "left", "center", "right" };
	private static final String[] VERTICAL = { "top", "bottom" };

	private AlignmentUtils()
	{
	}

	/**
	 * The number of the horizontal alignment name (left, center, right; any case).
	 *
	 * @throws IllegalArgumentException for another name
	 */
	public static Long parseHorizontal(String name)
	{
		return parse(HORIZONTAL, name);
	}

	/**
	 * The number of the vertical alignment name (top, bottom; any case).
	 *
	 * @throws IllegalArgumentException for another name
	 */
	public static Long parseVertical(String name)
	{
		return parse(VERTICAL, name);
	}

	/**
	 * The alignment as "horizontal,vertical"; null if either part is not set.
	 */
	public static String toAlignmentString(Long horizontal, Long vertical)
	{
		if (horizontal == null || vertical == null)
		{
			return null;
		}
		return name(HORIZONTAL, horizontal) + "," + name(VERTICAL, vertical);
	}

	public static boolean isTop(Long vertical)
	{
		// The values are compared boxed, so null is neither top nor bottom.
		return Long.valueOf(1).equals(vertical);
	}

	public static boolean isBottom(Long vertical)
	{
		return Long.valueOf(2).equals(vertical);
	}

	/**
	 * The horizontal alignment as the value of an HTML align attribute (left, center, right).
	 */
	public static String toAlign(Long horizontal)
	{
		return name(HORIZONTAL, horizontal);
	}

	private static Long parse(String[] names, String name)
	{
		// Null becomes the empty key, so it reaches the IllegalArgumentException below instead of
		// a NullPointerException. Locale.ROOT keeps the lowercasing independent of the default
		// locale.
		String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(key))
			{
				// The numbers start at 1: the array index plus one, so "center" gives 2 and
				// "bottom" gives 2.
				return (long) (i + 1);
			}
		}
		throw new IllegalArgumentException("Unknown alignment '" + name + "'.");
	}

	private static String name(String[] names, Long number)
	{
		// A null number is unboxed here and throws NullPointerException, so toAlign(null) fails
		// this way.
		if (number < 1 || number > names.length)
		{
			throw new IllegalArgumentException("Unknown alignment number " + number + ".");
		}
		return names[number.intValue() - 1];
	}
}
