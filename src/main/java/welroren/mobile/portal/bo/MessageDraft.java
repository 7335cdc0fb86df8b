/*
 * Holds a draft message whose columns are the names returned by defAttributes. inReplyToId,
 * senderName, documents and receivers are plain fields that are not in that list. The body is raw
 * bytes, and the documents and receivers are arrays kept by reference.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A draft message; its documents and receivers are DraftDocument and DraftReceiver rows.
 */
public class MessageDraft extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * defAttributes returns this array as is. dateCreated is named here but is not declared in
	 * this class.
	 */
	private static final String[] attributeNames = { "secSignId", "creatorId", "subject", "body", "dateCreated" };

	private String secSignId;
	private Long creatorId;
	private String subject;
	/**
	 * The setter keeps the caller's array, not a copy, so later writes to that array change this
	 * draft's body.
	 */
	private byte[] body;
	private Long inReplyToId;
	private String senderName;
	private SdeDocument[] documents;
	private DraftReceiver[] receivers;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Long getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(Long creatorId)
	{
		this.creatorId = creatorId;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public Long getInReplyToId()
	{
		return inReplyToId;
	}

	public void setInReplyToId(Long inReplyToId)
	{
		this.inReplyToId = inReplyToId;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public SdeDocument[] getDocuments()
	{
		return documents;
	}

	public void setDocuments(SdeDocument[] documents)
	{
		this.documents = documents;
	}

	public DraftReceiver[] getReceivers()
	{
		return receivers;
	}

	public void setReceivers(DraftReceiver[] receivers)
	{
		this.receivers = receivers;
	}
}
