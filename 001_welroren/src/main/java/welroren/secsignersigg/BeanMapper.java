package welroren.secsignersigg;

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
	public static boolean valuesEqual(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number && !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float))
		{
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		if (a instanceof Date && b instanceof Date)
		{
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return Objects.equals(a, b);
	}
}
