/*
 * Links a draft message to one document by two Long ids. Each instance holds a single document id,
 * so a draft with three attachments takes three records.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A document attached to a draft message.
 */
public class DraftDocument extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "messageDraftId", "sdeDocumentId" };

	private Long messageDraftId;
	private Long sdeDocumentId;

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

	public Long getSdeDocumentId()
	{
		return sdeDocumentId;
	}

	public void setSdeDocumentId(Long sdeDocumentId)
	{
		this.sdeDocumentId = sdeDocumentId;
	}
}
