/*
 * Holds an axis-aligned rectangle on a page, given by two corners in either order and tied to a
 * PdfAnnotationElement, and answers size and overlap questions about it. The min and max getters
 * normalise the corners, so callers need not order them. setBounds and expand both mark the
 * rectangle as changed.
 */
package welroren.secsignersigg;

public class PlacedRectangle {

	private PdfAnnotationElement element;
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private int pageNo;
	/**
	 * Set by setBounds and expand; nothing in this class clears it.
	 */
	private boolean changed;

	public PlacedRectangle(PdfAnnotationElement element, float x1, float y1, float x2, float y2, int pageNo) {
		this.element = element;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.pageNo = pageNo;
	}

	public PdfAnnotationElement getElement() {
		return element;
	}

	public void setElement(PdfAnnotationElement element) {
		this.element = element;
	}

	/**
	 * Absolute extent truncated to int; for example, x1 = 10.7 and x2 = 3.2 give 7.
	 */
	public int getWidth() {
		if (this.x2>this.x1) {
			return (int) (this.x2-this.x1);
		} else {

			return (int) (this.x1-this.x2);
		}
	}

	public int getHeight() {
		if (this.y2>this.y1) {
			return (int) (this.y2-this.y1);
		} else {
			return (int) (this.y1-this.y2);
		}
	}

	public float getMinX() {
		return Math.min(this.x2,this.x1);
	}

	public float getMinY() {
		return Math.min(this.y2,this.y1);
	}

	public float getMaxX() {
		return Math.max(this.x2,this.x1);
	}

	public float getMaxY() {
		return Math.max(this.y2,this.y1);
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setBounds(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.changed = true;
	}

	/**
	 * The smaller corner stays fixed and the larger one moves, so the size changes from the
	 * minimum corner. For example, x1 = 50 and x2 = 10 with width 30 sets x1 to 40.
	 */
	public void expand(float width, float height) {
		if (this.x2>this.x1) {
			this.x2 = this.x1 + width;
		} else {
			this.x1 = this.x2 + width;
		}
		if (this.y2>this.y1) {
			this.y2 = this.y1 + height;
		} else {
			this.y1 = this.y2 + height;
		}
		this.changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Check if two PlacedRectangle overlaps
	 * @param secondPlacedRectangle PlacedRectangle to check if its the second one overlaps
	 * @return boolean if the Rectangle overlap
	 */
	public final boolean overlaps(PlacedRectangle secondPlacedRectangle) {

		if (null==secondPlacedRectangle) {
			return false;
		}
		if (this.getPageNo()!= secondPlacedRectangle.getPageNo()) {
			return false;
		}
		// Only the argument is checked for zero size, and that size is truncated to int, so an
		// argument narrower or lower than 1 unit never counts as overlapping.
		if (secondPlacedRectangle.getWidth()==0||secondPlacedRectangle.getHeight()==0) {
			return false;
		}
		// Does the first PlacedRectangle overlaps the second horzontal?
		float rect1X = this.getMinX();
		// Intervals are closed, so rectangles that only share an edge count as overlapping; for
		// example, x ranges 0-10 and 10-20 meet at 10.
		float rect1Width = this.getMaxX() - rect1X;
		float rect2X = secondPlacedRectangle.getMinX();
		float rect2Width = secondPlacedRectangle.getMaxX() - rect2X;

		// Check if Rectangle one in on Rectangle two or verse vice
		if (((rect1X >= rect2X) && (rect1X <= (rect2X + rect2Width)))
			|| ((rect2X >= rect1X) && (rect2X <= (rect1X + rect1Width)))) {

			// Does the first PlacedRectangle overlap the second vertically?
			float rect1Y = this.getMinY();
			float rect1height = Math.abs(this.getMaxY() - rect1Y);
			float rect2Y = secondPlacedRectangle.getMinY();
			float rect2height = Math.abs(secondPlacedRectangle.getMaxY() - rect2Y);

			// Check if they are belowing each other
			if (((rect1Y >= rect2Y) && (rect1Y <= (rect2Y + rect2height)))
				|| ((rect2Y >= rect1Y) && (rect2Y <= (rect1Y + rect1height)))) {
				return true;
			}
		}
		return false;
	}
}
