package welroren.secsignersigg;

/**
 * A text form field, on one line or several.
 */
public class PdfTextField extends PdfFormField {

	private final boolean multiline;

	public PdfTextField(String name, String value, int page, FieldRectangle rect, boolean multiline) {
		// "Tx" is the field type PDF gives text fields (/FT /Tx).
		super(name, "Tx", page, rect, value);
		this.multiline = multiline;
	}

	public boolean isMultiline() {
		return multiline;
	}
}
