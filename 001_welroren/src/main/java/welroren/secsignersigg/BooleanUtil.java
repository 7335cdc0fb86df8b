package welroren.secsignersigg;

/**
 * <p>Tests of Boolean flags that may be null.
 */
public final class BooleanUtil
{
	private BooleanUtil()
	{
	}

	/**
	 * Whether the flag is set and true.
	 */
	public static boolean isTrue(Boolean flag)
	{
		return Boolean.TRUE.equals(flag);
	}
}
