/*
 * Pairs a document id with one SecSign ID listed as a receiver of that encrypted document. A
 * document shared with two IDs takes two instances.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A receiver of an encrypted document.
 */
public class EncrDocReceiver extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "documentId", "secSignId" };

	private Long documentId;
	private String secSignId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}
}
