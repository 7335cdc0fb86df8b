package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The blocks of a page's layout that the layout analysis found (see {@link LayoutAnalyzer}):
 * one block per page, with a rectangle for each place found on it.
 */
public class BxBlock
{
	private final List<BxRect> rects = new ArrayList<>();

	public List<BxRect> getRects()
	{
		// Returns the live list, not a copy: the page's rectangles are added through it.
		return rects;
	}
}
