package welroren.secsignerext;

/**
 * References to the status of a form.
 */
public final class FormStatusRef {

	/**
	 * Holds only nested types and is never instantiated.
	 */
	private FormStatusRef() {
	}

	/**
	 * A status of a form, stored as its value.
	 */
	public interface Status {

		String getValue();
	}
}
