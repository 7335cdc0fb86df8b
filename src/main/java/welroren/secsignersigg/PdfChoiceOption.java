package welroren.secsignersigg;

/**
 * An option of a choice form field: the value exported and the value displayed.
 */
public class PdfChoiceOption {

	private final String value;
	private final String displayValue;

	/**
	 * Both values are stored as given; null or equal values are not checked.
	 */
	public PdfChoiceOption(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
