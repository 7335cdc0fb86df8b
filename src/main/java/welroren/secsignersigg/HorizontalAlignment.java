package welroren.secsignersigg;

import java.util.Locale;

/**
 * The horizontal alignment of a signature annotation at the place found for it (a keyword or an
 * auto signature position). Its flag is combined with the flag of the {@link VerticalAlignment}
 * into the annotation's signature position alignment.
 */
public enum HorizontalAlignment
{
	/**
	 * Each flag is a single bit, so it can be or-ed with other flags into one int.
	 */
	LEFT(1),
	CENTER(2),
	RIGHT(4);

	private final int flag;

	private HorizontalAlignment(int flag)
	{
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}

	/**
	 * The alignment of a flag set (the horizontal part of a combined alignment); LEFT when none is
	 * set.
	 */
	public static HorizontalAlignment fromFlags(int flags)
	{
		// Checked in declaration order, so with several bits set LEFT wins, then CENTER; e.g.
		// flags 6 give CENTER.
		for (HorizontalAlignment a : values())
		{
			if ((flags & a.flag) != 0)
			{
				return a;
			}
		}
		return LEFT;
	}

	/**
	 * The alignment named by a value such as "left", "center" or "right" (any case); LEFT for a
	 * missing or unknown value.
	 */
	public static HorizontalAlignment parse(String value)
	{
		if (value != null)
		{
			// Locale.ROOT keeps the upper-casing independent of the default locale.
			String name = value.trim().toUpperCase(Locale.ROOT);
			for (HorizontalAlignment a : values())
			{
				if (a.name().equals(name))
				{
					return a;
				}
			}
		}
		return LEFT;
	}
}
