package welroren.secsignersigg;

/**
 * <p>Where a signature position template placed the signature: the page (from 0) and the top left
 * corner (left, top in points).
 */
public class SigPosLayout
{
	private final int page;
	private final float[] position;

	public SigPosLayout(int page, float[] position)
	{
		this.page = page;
		// The array is kept as passed. Its first element is left and its second top, as
		// SigPosWriter fills it.
		this.position = position;
	}

	public int getPage()
	{
		return page;
	}

	public float[] getPosition()
	{
		// A copy, so a caller changing the returned array leaves the layout as it was.
		return position.clone();
	}
}
