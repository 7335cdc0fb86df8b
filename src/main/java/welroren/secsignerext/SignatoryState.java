package welroren.secsignerext;

/**
 * Where a signatory of a portfolio stands, with the text id of its name.
 */
public enum SignatoryState {
	/** The step was processed (signed, checked, ...). */
	PROCESSED("90002360"),
	/** The step was skipped. */
	SKIPPED("90002361"),
	/** The portfolio waits for the step. */
	PENDING("90002362"),
	/** The portfolio ended before the step was processed. */
	NOT_PROCESSED("90002363");

	/**
	 * The text id is looked up per locale. The page also uses the constant's lower-case name as
	 * the state key.
	 */
	private final String messageKey;

	SignatoryState(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
