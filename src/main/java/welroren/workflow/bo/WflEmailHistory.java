/*
 * Records one email sent by the workflow: recipient, reason, subject and message id. It also links
 * the document, user, workflow, step, transaction and portfolio involved. The status column holds
 * an integer kind of mail, set from an IdLookup or a raw code, and documentType holds a text name.
 * validate requires only the send date, address and reason.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;
import welroren.secsignerext.IdLookup;

public class WflEmailHistory extends BaseConfig {

	private static final long serialVersionUID = 20240716001L;
	
	private Date dateSent;
	private String emailAddress;
	private String reason;
	private Long documentId;
	private Long userIdId;
	/**
	 * Integer code written by both setStatusFrom and setType, so the last call decides the value.
	 */
	private Integer status;
	/**
	 * Text here, unlike the integer documentType in the download history record.
	 */
	private String documentType;
	private String subject;
	private Long workflowId;
	private Long wflPfTransactionId;
	private String documentName;
	private Long workflowStepId;
	private String messageId;
	private Long portfolioId;

	private static final String[] defaultAttributes = new String[] {
			"dateSent",
			"emailAddress",
			"reason",
			"documentId",
			"userIdId",
			"documentType",
			"subject",
			"status",
			"documentName",
			"workflowId",
			"workflowStepId",
			"wflPfTransactionId",
			"messageId",
			"portfolioId"
	};
	
	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	@Override
	public void validate() throws ValidationException2 {
		// Checked in this order, and the first null throws; an empty address or reason still
		// passes because only null is tested.
		if (getDateSent() == null)
			throw new ValidationException2(this, "dateSent", BoErrorType.VALUE_MISSING);
		if (getEmailAddress() == null)
			throw new ValidationException2(this, "emailAddress", BoErrorType.VALUE_MISSING);
		if (getReason() == null)
			throw new ValidationException2(this, "reason", BoErrorType.VALUE_MISSING);
	}

	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setDocumentId(Long id) {
		documentId = id;
	}

	public void setUserIdId(Long id) {
		userIdId = id;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatusFrom(IdLookup status) {
		// Copies the lookup's id; a null lookup throws NullPointerException.
		this.status = status.id;
	}

	/**
	 * Sets the kind of mail (the status column) by its code.
	 */
	public void setType(int type) {
		// The int is boxed, so status is never null after this call.
		this.status = type;
	}

	/**
	 * Sets the document type column to the kind of the attached file.
	 */
	public void setDownloadType(welroren.secsignersigg.DownloadType downloadType) {
		// Stores the constant's name(), so a constant named ZIP gives "ZIP"; setDocumentType can
		// later overwrite it with any text.
		this.documentType = downloadType == null ? null : downloadType.name();
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setWorkflowId(Long id) {
		this.workflowId = id;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	public void setWflPfTransactionId(Long wflPfTransactionId) {
		this.wflPfTransactionId = wflPfTransactionId;
	}

}
