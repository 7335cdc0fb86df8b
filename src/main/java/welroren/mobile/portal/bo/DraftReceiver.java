/*
 * Names one SecSign ID as a receiver of a draft message, with an Integer type whose codes are not
 * defined in this class. A draft with several receivers takes one instance per ID.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A receiver of a draft message.
 */
public class DraftReceiver extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "messageDraftId", "secSignId", "type" };

	private Long messageDraftId;
	private String secSignId;
	/**
	 * type is null until it is set.
	 */
	private Integer type;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getMessageDraftId()
	{
		return messageDraftId;
	}

	public void setMessageDraftId(Long messageDraftId)
	{
		this.messageDraftId = messageDraftId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}
}
