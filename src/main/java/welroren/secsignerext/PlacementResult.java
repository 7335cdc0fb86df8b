package welroren.secsignerext;

import welroren.secsignersigg.HorizontalAlignment;
import welroren.secsignersigg.VerticalAlignment;

/**
 * Where a signature is placed on a PDF document: the page (from 0), its top left corner (left and
 * top from the top left corner of the page, in PDF points) and the alignment it was placed with
 * at the text it was found by.
 */
public class PlacementResult {

	/**
	 * Pages are counted from 0, so the first page of the document is page 0.
	 */
	private final int page;
	private final float left;
	/**
	 * Unlike PDF's own coordinates, which start at the bottom left, top is measured downward from
	 * the page's top edge.
	 */
	private final float top;
	private final HorizontalAlignment horizontalAlignment;
	private final VerticalAlignment verticalAlignment;

	/**
	 * No value is checked; a negative page or offset is stored as given.
	 */
	public PlacementResult(int page, float left, float top, HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment) {
		this.page = page;
		this.left = left;
		this.top = top;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	public int getPage() {
		return page;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}
}
