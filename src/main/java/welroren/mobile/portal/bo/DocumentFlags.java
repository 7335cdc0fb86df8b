/*
 * Keeps, for one pair of documentId and secSignId, whether that ID has read and signed the
 * document, as Boolean flags. Nothing here makes the pair unique.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The flags of a document for one SecSign ID.
 */
public class DocumentFlags extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "documentId", "secSignId", "read", "signed" };

	private Long documentId;
	private String secSignId;
	/**
	 * Both flags are Boolean objects that start as null, not false, so unboxing them in an if
	 * before they are set throws NullPointerException.
	 */
	private Boolean read;
	private Boolean signed;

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

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getSigned()
	{
		return signed;
	}

	public void setSigned(Boolean signed)
	{
		this.signed = signed;
	}
}
