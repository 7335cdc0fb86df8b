package welroren.secsignersigg;

/**
 * A block of text a document template puts onto a page of a PDF document before it is signed:
 * the page (from 0), the rectangle (left, top from the top of the page, width, height, in PDF
 * points), the text and its font size.
 */
public class AnnotationBlock {

	private final int page;
	private final float left;
	/**
	 * PDF user space counts y upward from the bottom, so drawing this top edge needs the page
	 * height.
	 */
	private final float top;
	private final float width;
	private final float height;
	private final String text;
	private final float fontSize;

	/**
	 * Nothing is checked: negative sizes or a page beyond the document are kept as given.
	 */
	public AnnotationBlock(int page, float left, float top, float width, float height, String text, float fontSize) {
		this.page = page;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.text = text;
		this.fontSize = fontSize;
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

	public String getText() {
		return text;
	}

	public float getFontSize() {
		return fontSize;
	}
}
