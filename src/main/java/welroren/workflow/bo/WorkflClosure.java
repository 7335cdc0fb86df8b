/*
 * Keeps a workflow's closing mail settings: recipient, sender, subject and text, plus seven flags
 * covering the sending conditions and the attachments. The flags are nullable Booleans returned as
 * they are, so a caller must treat null as a separate case. validate adds a 4000-character limit
 * on the mail text after the inherited checks.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A closure of a workflow: whom to mail what when a portfolio ends.
 */
public class WorkflClosure extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Twelve names, one per field, in the order the fields are declared below.
	 */
	private static final String[] attributeNames = {
			"workflowId",
			"emailAddress",
			"mailSender",
			"mailSubject",
			"mailText",
			"sendWhenRejected",
			"sendWhenError",
			"sendDoc",
			"sendSignedDoc",
			"sendReport",
			"sendPubProtocol",
			"sendCompltProtocol"
	};

	private Long workflowId;
	/**
	 * The recipient address is a single string, and nothing here parses or checks its format.
	 */
	private String emailAddress;
	private String mailSender;
	private String mailSubject;
	private String mailText;
	private Boolean sendWhenRejected;
	private Boolean sendWhenError;
	private Boolean sendDoc;
	private Boolean sendSignedDoc;
	private Boolean sendReport;
	private Boolean sendPubProtocol;
	private Boolean sendCompltProtocol;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run before the mail text limit is checked.
		super.validate();
		// Only mailText gets a length limit here; the subject, sender and address have none in
		// this class.
		checkMaxLength("mailText", mailText, 4000);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMailSender() {
		return mailSender;
	}

	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailText() {
		return mailText;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	/**
	 * Returns null when the flag was never set, not false. Unboxing it in a condition would throw.
	 */
	public Boolean getSendWhenRejected() {
		return sendWhenRejected;
	}

	public void setSendWhenRejected(Boolean sendWhenRejected) {
		this.sendWhenRejected = sendWhenRejected;
	}

	public Boolean getSendWhenError() {
		return sendWhenError;
	}

	public void setSendWhenError(Boolean sendWhenError) {
		this.sendWhenError = sendWhenError;
	}

	public Boolean getSendDoc() {
		return sendDoc;
	}

	public void setSendDoc(Boolean sendDoc) {
		this.sendDoc = sendDoc;
	}

	public Boolean getSendSignedDoc() {
		return sendSignedDoc;
	}

	public void setSendSignedDoc(Boolean sendSignedDoc) {
		this.sendSignedDoc = sendSignedDoc;
	}

	public Boolean getSendReport() {
		return sendReport;
	}

	public void setSendReport(Boolean sendReport) {
		this.sendReport = sendReport;
	}

	public Boolean getSendPubProtocol() {
		return sendPubProtocol;
	}

	public void setSendPubProtocol(Boolean sendPubProtocol) {
		this.sendPubProtocol = sendPubProtocol;
	}

	public Boolean getSendCompltProtocol() {
		return sendCompltProtocol;
	}

	public void setSendCompltProtocol(Boolean sendCompltProtocol) {
		this.sendCompltProtocol = sendCompltProtocol;
	}
}
