package welroren.secsignersigg;

/**
 * A button form field: a check box, a radio button or a push button ({@link #getButtonType}).
 * A check box's value is "true" when it is checked.
 */
public class PdfButtonField extends PdfFormField {

	/**
	 * These are the expected values of buttonType; the constructor does not check against them.
	 */
	public static final String CHECKBOX = "checkbox";
	public static final String RADIO = "radio";
	public static final String PUSH = "push";

	private final String buttonType;

	public PdfButtonField(String name, String buttonType, String value, int page, FieldRectangle rect) {
		// "Btn" is the PDF field type for buttons. The value is passed to the superclass
		// unchanged.
		super(name, "Btn", page, rect, value);
		this.buttonType = buttonType;
	}

	public String getButtonType() {
		return buttonType;
	}
}
