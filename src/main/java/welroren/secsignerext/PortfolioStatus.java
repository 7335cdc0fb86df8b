package welroren.secsignerext;

/**
 * A portfolio's status (see welroren.secsignersigg.PortfolioTypeUtils) as its page shows it: its
 * kind and the text ids of its name and description.
 */
public final class PortfolioStatus {

	private final int code;
	private final PortfolioStatusType type;

	private PortfolioStatus(int code, PortfolioStatusType type) {
		this.code = code;
		this.type = type;
	}

	public static PortfolioStatus fromCode(int code) {
		// The type is worked out once from the code and kept. The code is kept as well, for
		// getCode.
		return new PortfolioStatus(code, PortfolioStatusRules.typeOf(code));
	}

	public int getCode() {
		return code;
	}

	public PortfolioStatusType getType() {
		return type;
	}

	public String getMessageKey() {
		return type.getMessageKey();
	}

	public String getDescriptionKey() {
		return type.getDescriptionKey();
	}

	/**
	 * Whether the portfolio has ended (its open steps wait no more).
	 */
	public boolean isEnded() {
		// REVOKED, FINISHED, CANCELED and FAILED all count as ended. Only RUNNING does not.
		return type != PortfolioStatusType.RUNNING;
	}
}
