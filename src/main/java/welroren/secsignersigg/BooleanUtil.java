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
		// Null counts as false, so a missing flag never throws here.
		return Boolean.TRUE.equals(flag);
	}

	/**
	 * The test whether the flag the getter reads is true.
	 */
	public static <T> java.util.function.Predicate<T> whereTrue(java.util.function.Function<T, Boolean> getter)
	{
		// The getter may return null; such values fail the test.
		return value -> isTrue(getter.apply(value));
	}
}
