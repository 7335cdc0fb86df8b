package welroren.secsignersigg;

/**
 * The rectangle of a form field on its page in PDF points: the lower left corner (x, y, from the
 * bottom of the page) and its width and height.
 */
public class FieldRectangle {

	/**
	 * The origin is the lower left corner, with y counted from the page bottom.
	 */
	private final float x;
	private final float y;
	private final float width;
	private final float height;

	public FieldRectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * The corners as in a PDF rectangle: left, bottom, right, top.
	 */
	public float[] toArray() {
		// Example: x 10, y 20, width 100 and height 30 give [10, 20, 110, 50].
		return new float[] {x, y, x + width, y + height};
	}
}
