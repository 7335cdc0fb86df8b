package welroren.secsignersigg;

/**
 * <p>Array helpers that take null for an empty array.
 */
public final class ArrayHelper
{
	private ArrayHelper()
	{
	}

	/**
	 * @return the length of the array, 0 for null
	 */
	public static int sizeOf(Object[] array)
	{
		// A null array and an empty one both give 0, so callers cannot tell them apart.
		return null == array ? 0 : array.length;
	}
}
