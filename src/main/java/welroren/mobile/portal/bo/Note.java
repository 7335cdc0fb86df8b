/*
 * Holds a note on a folder or document, written by the ID in secSignId, with its content kept as
 * bytes. Both folderId and documentId are Long and either may be null, and nothing here requires
 * exactly one of them to be set.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An encrypted note on a folder or document; text is the decrypted content and flags the reader's flags, neither stored.
 */
public class Note extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * content is listed here but text and flags are not. dateCreated is listed without being
	 * declared in this class.
	 */
	private static final String[] attributeNames = { "folderId", "documentId", "secSignId", "content", "dateCreated" };

	private Long folderId;
	private Long documentId;
	private String secSignId;
	/**
	 * The setter stores the caller's array by reference, so the bytes are shared, not copied.
	 */
	private byte[] content;
	private String text;
	private NoteFlags flags;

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

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public NoteFlags getFlags()
	{
		return flags;
	}

	public void setFlags(NoteFlags flags)
	{
		this.flags = flags;
	}
}
