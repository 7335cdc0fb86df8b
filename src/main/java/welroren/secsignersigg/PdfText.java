package welroren.secsignersigg;

/**
 * A string of a PDF document, read as text.
 */
public abstract class PdfText extends PdfObject {

	/**
	 * The string as text.
	 */
	public abstract String getText();

	/**
	 * The text of a string object; null for another object or none.
	 */
	public static String toText(PdfObject object) {
		return object instanceof PdfText ? ((PdfText) object).getText() : null;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by text alone, whatever the subclass and however the string is written; hashCode
		// follows the same rule.
		return obj instanceof PdfText && ((PdfText) obj).getText().equals(getText());
	}

	@Override
	public int hashCode() {
		return getText().hashCode();
	}
}
