/*
 * Holds one message row with its folder, reply id, subject, sender, numeric priority, status, type
 * and label, read and deleted flags, body bytes and deletion date, all named in the attribute
 * list. The fields from fileNames to senderName are not in that list. originalMessage is itself an
 * SdeMessage, so message objects can nest.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A message of the portal, one copy per receiver and one for the sender; file names, flags, receivers, documents and the original message are filled for the client and not stored.
 */
public class SdeMessage extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated is listed but not declared here. deleteAfterReading and senderName are declared
	 * but not listed.
	 */
	private static final String[] attributeNames = { "folderId", "inReplyToId", "subject", "senderId", "priority", "status", "read", "deleted", "messageType", "label", "body", "dateCreated", "dateDeleted" };

	private Long folderId;
	/**
	 * Holds an id as a Long, null when unset. The setter does not check that a message with that
	 * id exists.
	 */
	private Long inReplyToId;
	private String subject;
	private String senderId;
	/**
	 * priority, status, messageType and label are Integers with no constants or range checks here,
	 * and null when unset.
	 */
	private Integer priority;
	private Integer status;
	/**
	 * read and deleted are Booleans on the message itself, kept apart from the per-ID MessageFlags
	 * object held in flags.
	 */
	private Boolean read;
	private Boolean deleted;
	private Integer messageType;
	private Integer label;
	/**
	 * The setter keeps the caller's byte array by reference.
	 */
	private byte[] body;
	private Date dateDeleted;
	private String[] fileNames;
	private MessageFlags flags;
	private MessageReceiver[] receivers;
	private SdeDocument[] documents;
	/**
	 * Of the same type, so one message object can carry another, which can in turn carry its own.
	 */
	private SdeMessage originalMessage;
	/**
	 * A Boolean that is not in the attribute list and stays null until set.
	 */
	private Boolean deleteAfterReading;
	private String senderName;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Long getInReplyToId()
	{
		return inReplyToId;
	}

	public void setInReplyToId(Long inReplyToId)
	{
		this.inReplyToId = inReplyToId;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public Integer getPriority()
	{
		return priority;
	}

	public void setPriority(Integer priority)
	{
		this.priority = priority;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Integer getMessageType()
	{
		return messageType;
	}

	public void setMessageType(Integer messageType)
	{
		this.messageType = messageType;
	}

	public Integer getLabel()
	{
		return label;
	}

	public void setLabel(Integer label)
	{
		this.label = label;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public Date getDateDeleted()
	{
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted)
	{
		this.dateDeleted = dateDeleted;
	}

	public String[] getFileNames()
	{
		return fileNames;
	}

	public void setFileNames(String[] fileNames)
	{
		this.fileNames = fileNames;
	}

	public MessageFlags getFlags()
	{
		return flags;
	}

	public void setFlags(MessageFlags flags)
	{
		this.flags = flags;
	}

	public MessageReceiver[] getReceivers()
	{
		return receivers;
	}

	public void setReceivers(MessageReceiver[] receivers)
	{
		this.receivers = receivers;
	}

	public SdeDocument[] getDocuments()
	{
		return documents;
	}

	public void setDocuments(SdeDocument[] documents)
	{
		this.documents = documents;
	}

	public SdeMessage getOriginalMessage()
	{
		return originalMessage;
	}

	public void setOriginalMessage(SdeMessage originalMessage)
	{
		this.originalMessage = originalMessage;
	}

	public Boolean getDeleteAfterReading()
	{
		return deleteAfterReading;
	}

	public void setDeleteAfterReading(Boolean deleteAfterReading)
	{
		this.deleteAfterReading = deleteAfterReading;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}
}
