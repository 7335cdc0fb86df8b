package welroren.secsignersigg;

/**
 * A place where a text was found on a page of a PDF document: the page (from 0) and the text's
 * box (left and top from the top left corner of the page, width and height, in PDF points).
 */
public class PdfTextMatch {

	private final int page;
	private final float left;
	private final float top;
	private final float width;
	private final float height;

	public PdfTextMatch(int page, float left, float top, float width, float height) {
		this.page = page;
		// Measured from the top left corner, whereas PDF user space has its origin at the bottom
		// left and y growing upward.
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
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

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
