/*
 * Holds one metadata value of a portfolio: the portfolio and type ids, the value text (at most
 * 4000 characters after validate), and an optional setting id and external author id. The resolved
 * WflMetaDataType can be kept in a transient field beside its id, but neither setter updates the
 * other, so callers keep them in step. isAuditable and isVersioned return false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A named metadata value of a portfolio.
 */
public class WorkflPfMetaData extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * name and createdBy are listed but have no field in this class.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"name",
			"metaDataTypeId",
			"metaDataValue",
			"settingId",
			"externalAuthorId",
			"createdBy"
	};

	private Long portfolioId;
	private Long metaDataTypeId;
	private String metaDataValue;
	private Long settingId;
	private Long externalAuthorId;
	/**
	 * Transient, so Java serialization drops it; a restored copy keeps only metaDataTypeId and
	 * must have the type set again.
	 */
	private transient WflMetaDataType metaDataType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run before the value length check.
		super.validate();
		checkMaxLength("metaDataValue", metaDataValue, 4000);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getMetaDataTypeId() {
		return metaDataTypeId;
	}

	public void setMetaDataTypeId(Long metaDataTypeId) {
		this.metaDataTypeId = metaDataTypeId;
	}

	public String getMetaDataValue() {
		return metaDataValue;
	}

	public void setMetaDataValue(String metaDataValue) {
		this.metaDataValue = metaDataValue;
	}

	/**
	 * The setting (signature annotation type) of the value's metadata type.
	 */
	public Long getSettingId() {
		return settingId;
	}

	public void setSettingId(Long settingId) {
		this.settingId = settingId;
	}

	/**
	 * The external user who gave the value, or null.
	 */
	public Long getExternalAuthorId() {
		return externalAuthorId;
	}

	public void setExternalAuthorId(Long externalAuthorId) {
		this.externalAuthorId = externalAuthorId;
	}

	public WflMetaDataType getMetaDataType() {
		return metaDataType;
	}

	public void setMetaDataType(WflMetaDataType metaDataType) {
		this.metaDataType = metaDataType;
	}
}
