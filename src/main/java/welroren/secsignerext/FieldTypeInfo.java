package welroren.secsignerext;

/**
 * The type of a field of a form definition: its data type ("text", "multiline", "checkbox") and
 * the formatter of a value the server fills in, if any.
 */
public class FieldTypeInfo {

	private final String dataType;
	/**
	 * Null when the server fills in no value for this field.
	 */
	private final FieldFormatter formatter;

	public FieldTypeInfo(String dataType, FieldFormatter formatter) {
		this.dataType = dataType;
		this.formatter = formatter;
	}

	public String getDataType() {
		return dataType;
	}

	public FieldFormatter getFormatter() {
		return formatter;
	}
}
