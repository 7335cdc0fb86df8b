/*
 * Holds one ID's read, marked and replied flags for one message, keyed by messageId and secSignId.
 * All five fields are named in the attribute list.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The flags of a message for one SecSign ID.
 */
public class MessageFlags extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "messageId", "secSignId", "read", "marked", "replied" };

	private Long messageId;
	private String secSignId;
	/**
	 * The flags are Boolean, so each may be null when never set, and unboxing a null one in a
	 * condition throws NullPointerException.
	 */
	private Boolean read;
	private Boolean marked;
	private Boolean replied;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getMessageId()
	{
		return messageId;
	}

	public void setMessageId(Long messageId)
	{
		this.messageId = messageId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getMarked()
	{
		return marked;
	}

	public void setMarked(Boolean marked)
	{
		this.marked = marked;
	}

	public Boolean getReplied()
	{
		return replied;
	}

	public void setReplied(Boolean replied)
	{
		this.replied = replied;
	}
}
