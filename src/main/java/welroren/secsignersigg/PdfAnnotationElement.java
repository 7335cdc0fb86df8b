package welroren.secsignersigg;

/**
 * An area of a PDF document that annotations are placed on, such as a page, with its width and
 * height in PDF points.
 */
public class PdfAnnotationElement {

	private final float width;
	private final float height;

	/**
	 * Both sizes are stored as given; zero or negative values are not checked.
	 */
	public PdfAnnotationElement(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
