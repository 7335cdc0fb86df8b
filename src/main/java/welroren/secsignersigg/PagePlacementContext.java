package welroren.secsignersigg;

/**
 * <p>The page a signature field is placed on: its index (from 0) and its size in PDF points.
 */
public class PagePlacementContext
{
	/**
	 * All three values are final and never checked, so zero or negative sizes pass through as
	 * given.
	 */
	private final int pageIndex;
	private final int pageWidth;
	private final int pageHeight;

	public PagePlacementContext(int pageIndex, int pageWidth, int pageHeight)
	{
		this.pageIndex = pageIndex;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public int getPageWidth()
	{
		return pageWidth;
	}

	public int getPageHeight()
	{
		return pageHeight;
	}
}
