package welroren.secsignersigg;

import java.util.List;

/**
 * A choice form field (list or combo box) with its options.
 */
public class PdfChoiceField extends PdfFormField {

	private final List<PdfChoiceOption> options;

	public PdfChoiceField(String name, String value, int page, FieldRectangle rect, List<PdfChoiceOption> options) {
		// "Ch" is the PDF field type for choice fields. The options list is kept as given, not
		// copied.
		super(name, "Ch", page, rect, value);
		this.options = options;
	}

	public List<PdfChoiceOption> getOptions() {
		return options;
	}
}
