package welroren.secsignersigg;

import java.util.Locale;

/**
 * The vertical alignment of a signature annotation at the place found for it (a keyword or an
 * auto signature position). Its flag is combined with the flag of the {@link HorizontalAlignment}
 * into the annotation's signature position alignment.
 */
public enum VerticalAlignment
{
	/**
	 * Each flag is a distinct bit, so a vertical flag can share one int with a horizontal flag.
	 */
	TOP(8),
	MIDDLE(16),
	BOTTOM(32);

	private final int flag;

	private VerticalAlignment(int flag)
	{
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}

	/**
	 * The alignment of a flag set (the vertical part of a combined alignment); TOP when none is
	 * set.
	 */
	public static VerticalAlignment fromFlags(int flags)
	{
		// Declaration order decides when several bits are set. For example, flags 8|32 = 40 give
		// TOP. Flags 0 also give TOP.
		for (VerticalAlignment a : values())
		{
			if ((flags & a.flag) != 0)
			{
				return a;
			}
		}
		return TOP;
	}

	/**
	 * The alignment named by a value such as "top", "middle" or "bottom" (any case); TOP for a
	 * missing or unknown value.
	 */
	public static VerticalAlignment parse(String value)
	{
		if (value != null)
		{
			// Locale.ROOT keeps the upper-casing of "middle" from changing under locales with
			// different 'i' rules. Surrounding spaces are ignored.
			String name = value.trim().toUpperCase(Locale.ROOT);
			for (VerticalAlignment a : values())
			{
				if (a.name().equals(name))
				{
					return a;
				}
			}
		}
		return TOP;
	}
}
