package welroren.secsignersigg;

/**
 * <p>The separators of values given as one text.
 */
public final class Separators
{
	/** Between the items of a list, e.g. "a,b;c". */
	public static final char[] LIST = { ',', ';' };

	/**
	 * Only constants; no instances.
	 */
	private Separators()
	{
	}
}
