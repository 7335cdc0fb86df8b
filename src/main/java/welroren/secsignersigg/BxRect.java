package welroren.secsignersigg;

import java.util.List;

/**
 * <p>A rectangle of a page's layout: its corners x1, y1 (lower left) and x2, y2 (upper right) in
 * PDF points, origin at the page's lower left corner.
 */
public class BxRect
{
	private final List<Integer> coordinates;

	public BxRect(int x1, int y1, int x2, int y2)
	{
		// List.of makes the list unmodifiable, so getCoordinates can hand it out as is.
		this.coordinates = List.of(x1, y1, x2, y2);
	}

	/**
	 * x1, y1, x2, y2.
	 */
	public List<Integer> getCoordinates()
	{
		return coordinates;
	}
}
