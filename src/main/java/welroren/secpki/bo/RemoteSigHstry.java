/*
 * Records one remote signature history entry as a BaseConfig record: who acted (organisation, user
 * and secUserId), on which process and request, with which provider and action, when and from
 * where (creation date, client IP, server and session), on which portfolio step and document, and
 * with which certificate (subject, serial number and fingerprint bytes). All members are plain
 * fields with getters and setters; nothing is checked or derived.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * One entry of the remote signature history.
 */
public class RemoteSigHstry extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Names all 22 fields in declaration order; keep the list and the fields in step when either
	 * changes.
	 */
	private static final String[] attributeNames = { "orgId", "userId", "secUserId", "processId", "requestId", "parentHistoryId", "providerType", "providerKey", "actionId", "actionType", "created", "clientIp", "serverId", "sessionId", "portfolioId", "stepId", "documentId", "documentName", "revisionDocId", "certSubject", "certSerialNr", "fingerprint" };

	private Long orgId;
	/**
	 * Numeric user id; secUserId below is a separate string id, and both are stored independently.
	 */
	private Long userId;
	private String secUserId;
	private String processId;
	private String requestId;
	private Long parentHistoryId;
	/**
	 * providerType is a Long and providerKey a String, set separately.
	 */
	private Long providerType;
	private String providerKey;
	/**
	 * actionId and actionType are boxed, so null when not set; no values for them are defined
	 * here.
	 */
	private Integer actionId;
	private Integer actionType;
	/**
	 * A java.util.Date, kept as the object given to setCreated rather than a copy.
	 */
	private Date created;
	private String clientIp;
	private String serverId;
	private String sessionId;
	private Long portfolioId;
	private Long stepId;
	private Long documentId;
	private String documentName;
	/**
	 * Set apart from documentId; nothing here relates the two.
	 */
	private Long revisionDocId;
	private String certSubject;
	private String certSerialNr;
	/**
	 * Raw fingerprint bytes, while certSerialNr above is kept as a String.
	 */
	private byte[] fingerprint;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public String getSecUserId()
	{
		return secUserId;
	}

	public void setSecUserId(String secUserId)
	{
		this.secUserId = secUserId;
	}

	public String getProcessId()
	{
		return processId;
	}

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}

	public Long getParentHistoryId()
	{
		return parentHistoryId;
	}

	public void setParentHistoryId(Long parentHistoryId)
	{
		this.parentHistoryId = parentHistoryId;
	}

	public Long getProviderType()
	{
		return providerType;
	}

	public void setProviderType(Long providerType)
	{
		this.providerType = providerType;
	}

	public String getProviderKey()
	{
		return providerKey;
	}

	public void setProviderKey(String providerKey)
	{
		this.providerKey = providerKey;
	}

	public Integer getActionId()
	{
		return actionId;
	}

	public void setActionId(Integer actionId)
	{
		this.actionId = actionId;
	}

	public Integer getActionType()
	{
		return actionType;
	}

	public void setActionType(Integer actionType)
	{
		this.actionType = actionType;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public String getClientIp()
	{
		return clientIp;
	}

	public void setClientIp(String clientIp)
	{
		this.clientIp = clientIp;
	}

	public String getServerId()
	{
		return serverId;
	}

	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId)
	{
		this.portfolioId = portfolioId;
	}

	public Long getStepId()
	{
		return stepId;
	}

	public void setStepId(Long stepId)
	{
		this.stepId = stepId;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public String getDocumentName()
	{
		return documentName;
	}

	public void setDocumentName(String documentName)
	{
		this.documentName = documentName;
	}

	public Long getRevisionDocId()
	{
		return revisionDocId;
	}

	public void setRevisionDocId(Long revisionDocId)
	{
		this.revisionDocId = revisionDocId;
	}

	public String getCertSubject()
	{
		return certSubject;
	}

	public void setCertSubject(String certSubject)
	{
		this.certSubject = certSubject;
	}

	public String getCertSerialNr()
	{
		return certSerialNr;
	}

	public void setCertSerialNr(String certSerialNr)
	{
		this.certSerialNr = certSerialNr;
	}

	public byte[] getFingerprint()
	{
		return fingerprint;
	}

	/**
	 * Keeps the passed array itself.
	 */
	public void setFingerprint(byte[] fingerprint)
	{
		this.fingerprint = fingerprint;
	}
}
