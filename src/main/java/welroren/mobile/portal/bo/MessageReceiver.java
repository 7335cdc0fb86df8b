/*
 * Ties a message, by messageId, to one receiving ID in rcvSecSignId with an accessLevel. Each of
 * the three fields is named in the attribute list.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A receiver of a message.
 */
public class MessageReceiver extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "messageId", "rcvSecSignId", "accessLevel" };

	private Long messageId;
	private String rcvSecSignId;
	/**
	 * Held as a Long with no range check in the setter, and null when unset.
	 */
	private Long accessLevel;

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

	public String getRcvSecSignId()
	{
		return rcvSecSignId;
	}

	public void setRcvSecSignId(String rcvSecSignId)
	{
		this.rcvSecSignId = rcvSecSignId;
	}

	public Long getAccessLevel()
	{
		return accessLevel;
	}

	public void setAccessLevel(Long accessLevel)
	{
		this.accessLevel = accessLevel;
	}
}
