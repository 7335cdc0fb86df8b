package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The custom placeholders of a portfolio's mails: a JSON object of placeholder names and values
 * given when the portfolio was started.
 */
public class WflPfEmailPattern extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"pattern"
	};

	private Long portfolioId;
	/**
	 * Held as raw JSON text; this class neither parses nor checks it, so malformed JSON is stored
	 * as given.
	 */
	private String pattern;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
