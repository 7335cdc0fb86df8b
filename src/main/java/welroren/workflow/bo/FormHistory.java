/*
 * Records one change to a form field: the form and workflow history entry it belongs to, the field
 * name, and the values before and after. validate guards these rows. It requires the two ids and
 * caps the three text fields at 255 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;
import welroren.secsignerext.FormStatusRef;

public class FormHistory extends BaseConfig {

	private static final long serialVersionUID = 20221230001L;

	private Long workflowHistoryId;
	private Long formId;
	private Long formStatusId;
	private String formFieldName;
	private String fieldValueBefore;
	private String fieldValueAfter;
	private static final String[] defaultAttributes = new String[] {
			"workflowHistoryId",
			"formStatusId",
			"formFieldName",
			"fieldValueBefore",
			"fieldValueAfter",
			"formId"
	};

	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The checks run in order and the first failure throws. With formId null and a
		// 300-character field name, only the formId error is reported.
		if (getFormId() == null)
			throw new ValidationException2(this, "formId", BoErrorType.VALUE_MISSING);

		String value = getFormFieldName();
		// Null text values pass; only non-null values longer than 255 characters fail.
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "formFieldName", BoErrorType.VALUE_TOO_LONG, 255);

		value = getFieldValueBefore();
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "fieldValueBefore", BoErrorType.VALUE_TOO_LONG, 255);

		value = getFieldValueAfter();
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "fieldValueAfter", BoErrorType.VALUE_TOO_LONG, 255);

		// Checked last, so a missing workflowHistoryId surfaces only once all earlier checks pass;
		// formStatusId is never checked.
		if (getWorkflowHistoryId() == null)
			throw new ValidationException2(this, "workflowHistoryId", BoErrorType.VALUE_MISSING);
	}

	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getFormStatusId() {
		return formStatusId;
	}

	public void setFormStatusId(Long formStatusId) {
		this.formStatusId = formStatusId;
	}

	public String getFormFieldName() {
		return formFieldName;
	}

	public void setFormFieldName(String formFieldName) {
		this.formFieldName = formFieldName;
	}

	public String getFieldValueBefore() {
		return fieldValueBefore;
	}

	public void setFieldValueBefore(String fieldValueBefore) {
		this.fieldValueBefore = fieldValueBefore;
	}

	public String getFieldValueAfter() {
		return fieldValueAfter;
	}

	public void setFieldValueAfter(String fieldValueAfter) {
		this.fieldValueAfter = fieldValueAfter;
	}

	/**
	 * Stores the status's value as fieldValueAfter and leaves formStatusId and fieldValueBefore
	 * unchanged; a null status throws NullPointerException.
	 */
	public void setFormStatusFrom(FormStatusRef.Status status) {
		setFieldValueAfter(status.getValue());
	}

}
