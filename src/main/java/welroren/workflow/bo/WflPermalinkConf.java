/*
 * Stores three permalink settings as nullable fields and reports their names through
 * defAttributes. The getters return the raw wrapper values, so callers must handle null for
 * active, validUntil and maxUses.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * The stored settings of a workflow template's permalink (see the transfer object PermalinkConf).
 */
public class WflPermalinkConf extends BaseConfig {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = {
			"active",
			"validUntil",
			"maxUses"
	};

	private Boolean active;
	private Date validUntil;
	private Long maxUses;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the raw Boolean, which is null when it was never set.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public Long getMaxUses() {
		return maxUses;
	}

	public void setMaxUses(Long maxUses) {
		this.maxUses = maxUses;
	}
}
