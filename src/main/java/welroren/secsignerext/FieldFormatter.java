package welroren.secsignerext;

/**
 * Makes the value (or label) of a form field that is filled by the server, e.g. the signing
 * date in the signer's time zone.
 */
public interface FieldFormatter {

	/**
	 * Called with the signer's time zone; the returned text is what the server puts into the
	 * field.
	 */
	String format(String timezone);
}
