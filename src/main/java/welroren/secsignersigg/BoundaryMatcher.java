package welroren.secsignersigg;

/**
 * <p>Finds a boundary (e.g. a multipart boundary) in a buffer.
 */
public class BoundaryMatcher
{
	private final byte[] boundary;

	public BoundaryMatcher(byte[] boundary)
	{
		// Copied, so later changes to the caller's array do not change what is matched.
		this.boundary = boundary.clone();
	}

	/**
	 * The index of the first whole boundary in data[off, off + len), or -1.
	 */
	public int match(byte[] data, int off, int len)
	{
		// Each start is tried in turn. A boundary longer than len is never found, and an empty one
		// matches at off.
		search:
		for (int i = off; i <= off + len - boundary.length; i++)
		{
			for (int j = 0; j < boundary.length; j++)
			{
				if (data[i + j] != boundary[j])
				{
					continue search;
				}
			}
			return i;
		}
		return -1;
	}
}
