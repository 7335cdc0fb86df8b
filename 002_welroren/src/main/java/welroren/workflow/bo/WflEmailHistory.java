package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BaseEntity;
import welroren.secsignerext.FidoStateException;
import welroren.secsignerext.IdLookup;

/**
 * One sent e-mail in a workflow: recipient, reason, subject, status and related document.
 */
public class WflEmailHistory extends BaseEntity {

	private static final long serialVersionUID = 20240716001L;
	
	private Date dateSent;
	private String emailAddress;
	private String reason;
	private Long documentId;
	private Long userIdId;
	private Integer status;
	private String documentType;
	private String subject;
	private Long workflowId;
	private Long wflPfTransactionId;

	/**
	 * Lists documentName and workflowStepId, which have no field in this class.
	 */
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
			"wflPfTransactionId"
	};
	
	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	/**
	 * dateSent, emailAddress and reason are required; an empty string passes, only null fails.
	 */
	@Override
	public void validate() throws FidoStateException {
		if (getDateSent() == null)
			throw new FidoStateException(this, "dateSent", BoErrorType.ag);
		if (getEmailAddress() == null)
			throw new FidoStateException(this, "emailAddress", BoErrorType.ag);
		if (getReason() == null)
			throw new FidoStateException(this, "reason", BoErrorType.ag);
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

	/**
	 * Takes only the id from the lookup; a null lookup throws NullPointerException.
	 */
	public void setStatusFrom(IdLookup status) {
		this.status = status.id;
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

	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	public void setWflPfTransactionId(Long wflPfTransactionId) {
		this.wflPfTransactionId = wflPfTransactionId;
	}

}
