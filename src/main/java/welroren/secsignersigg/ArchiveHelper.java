package welroren.secsignersigg;

/**
 * <p>Copies of evidence records kept beyond the request they were found in.
 */
public final class ArchiveHelper
{
	private ArchiveHelper()
	{
	}

	/**
	 * A deep copy of the records.
	 */
	public static byte[][] b(byte[][] records)
	{
		if (null == records)
		{
			return null;
		}
		byte[][] copy = new byte[records.length][];
		for (int i = 0; i < records.length; i++)
		{
			// Null entries stay null. Every inner array is cloned, so changing the copy leaves the
			// records unchanged.
			copy[i] = null == records[i] ? null : records[i].clone();
		}
		return copy;
	}
}
