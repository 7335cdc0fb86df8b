package welroren.secsignerext;

/**
 * Where a portfolio stands as its page shows it, with the text ids of its name and description.
 */
public enum PortfolioStatusType {
	/**
	 * Each constant holds a name text id and then a description text id. PortfolioView lower-cases
	 * the constant name for status_type.
	 */
	RUNNING("90002350", "90002351"),
	FINISHED("90002352", "90002353"),
	CANCELED("90002354", "90002355"),
	FAILED("90002356", "90002357"),
	REVOKED("90002358", "90002359");

	private final String messageKey;
	private final String descriptionKey;

	PortfolioStatusType(String messageKey, String descriptionKey) {
		this.messageKey = messageKey;
		this.descriptionKey = descriptionKey;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}
}
