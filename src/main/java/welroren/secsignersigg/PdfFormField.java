package welroren.secsignersigg;

/**
 * A form field of a PDF document (or one to put into it): its name, type ("Tx" text, "Btn"
 * button, "Ch" choice, "Sig" signature), page, rectangle and value. A value given with
 * {@link #setValue} is written when the document is filled; {@link #isValueSet} tells it apart from
 * the value the document holds.
 */
public class PdfFormField {

	private final String name;
	private final String type;
	private final int page;
	private final FieldRectangle rect;
	private String value;
	private boolean valueSet;
	/**
	 * Flags start at 0 and change only through setFlags.
	 */
	private int flags;

	/**
	 * A text field known by name and value only (of a request that fills the field in).
	 */
	protected PdfFormField() {
		// A field made this way has a null name, page 0 and no rectangle.
		this(null, "Tx", 0, null, null);
	}

	public PdfFormField(String name, String type, int page, FieldRectangle rect, String value) {
		this.name = name;
		this.type = type;
		this.page = page;
		this.rect = rect;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getPage() {
		return page;
	}

	public FieldRectangle getRect() {
		return rect;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Whether the field has a value (held or set).
	 */
	public boolean hasValue() {
		// An empty string counts as no value, the same as null.
		return getValue() != null && !getValue().isEmpty();
	}

	/**
	 * Sets the value to write into the document; a signature field takes none (it is signed).
	 */
	public void setValue(String value) throws PdfException {
		// A rejected value leaves value and valueSet as they were.
		if ("Sig".equals(type)) {
			throw new PdfException("The signature field '" + name + "' takes no value.");
		}
		this.value = value;
		// Set even for a null value; once set, isValueSet stays true.
		this.valueSet = true;
	}

	public boolean isValueSet() {
		return valueSet;
	}

	/**
	 * The field flags (/Ff) of the field to write.
	 */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
