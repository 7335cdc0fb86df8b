/*
 * Keeps one portfolio's options for a signature annotation: flags for showing contact info, date
 * and reason, plus the reason text. Both BaseConfig checks for auditing and versioning are
 * overridden so that they answer false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The options of a portfolio for a signature annotation: what the annotation shows.
 */
public class WfPfAnnotOptions extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"sigAnnotId",
			"showContactInfo",
			"showDate",
			"showReason",
			"sigReason"
	};

	private Long portfolioId;
	private Long sigAnnotId;
	private Boolean showContactInfo;
	private Boolean showDate;
	private Boolean showReason;
	/**
	 * The reason text is stored even when showReason is false or null, because the two are
	 * independent fields.
	 */
	private String sigReason;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns false whatever the field values are, so every instance reports itself as not
	 * auditable.
	 */
	@Override
	public boolean isAuditable() {
		return false;
	}

	/**
	 * Returns false for every instance, so these options always report themselves as not
	 * versioned.
	 */
	@Override
	public boolean isVersioned() {
		return false;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getSigAnnotId() {
		return sigAnnotId;
	}

	public void setSigAnnotId(Long sigAnnotId) {
		this.sigAnnotId = sigAnnotId;
	}

	public Boolean getShowContactInfo() {
		return showContactInfo;
	}

	public void setShowContactInfo(Boolean showContactInfo) {
		this.showContactInfo = showContactInfo;
	}

	public Boolean getShowDate() {
		return showDate;
	}

	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}

	public Boolean getShowReason() {
		return showReason;
	}

	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}

	public String getSigReason() {
		return sigReason;
	}

	public void setSigReason(String sigReason) {
		this.sigReason = sigReason;
	}
}
