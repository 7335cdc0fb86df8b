package welroren.secsignersigg;

/**
 * Delimiters of the PDF syntax.
 */
public final class PdfConstants {

	/**
	 * Stored as int so each can be passed straight to OutputStream.write(int).
	 */
	public static final int ARRAY_START = '[';
	public static final int ARRAY_END = ']';
	public static final int SPACE = ' ';

	private PdfConstants() {
	}
}
