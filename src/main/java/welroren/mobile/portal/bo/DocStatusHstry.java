/*
 * Extends StatusHstry with document-specific ids: the document, its folder, the source and target
 * folders, and a Long status. getType marks every instance with the constant 1. getEntityId
 * prefers the entity id held by the superclass and uses documentId only when that is null.
 */
package welroren.mobile.portal.bo;

/**
 * A change in the history of a document.
 */
public class DocStatusHstry extends StatusHstry
{
	private static final long serialVersionUID = 1L;
	/**
	 * Besides the five fields declared here, the list names name, comment, changeTypeId,
	 * changedBySecSignId, affectedSecSignId and statusChangeDate, none of which is declared in
	 * this class.
	 */
	private static final String[] attributeNames = { "documentId", "folderId", "sourceFolderId", "targetFolderId", "status", "name",
		"comment", "changeTypeId", "changedBySecSignId", "affectedSecSignId", "statusChangeDate" };

	private Long documentId;
	private Long folderId;
	private Long sourceFolderId;
	private Long targetFolderId;
	/**
	 * status is a Long here, while FolderStatusHstry uses an Integer, so code that handles both
	 * kinds of entry has to convert.
	 */
	private Long status;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Returns 1 for every document entry, and FolderStatusHstry returns 0, so this number tells
	 * the two kinds apart.
	 */
	@Override
	public int getType()
	{
		return 1;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Long getSourceFolderId()
	{
		return sourceFolderId;
	}

	public void setSourceFolderId(Long sourceFolderId)
	{
		this.sourceFolderId = sourceFolderId;
	}

	public Long getTargetFolderId()
	{
		return targetFolderId;
	}

	public void setTargetFolderId(Long targetFolderId)
	{
		this.targetFolderId = targetFolderId;
	}

	public Long getStatus()
	{
		return status;
	}

	public void setStatus(Long status)
	{
		this.status = status;
	}

	/** The document the entry is of, unless another entity is set. */
	@Override
	public Long getEntityId()
	{
		// For example, with no entity set and documentId 42 this returns 42. With entity 7 set it
		// returns 7, whatever the document id is.
		return super.getEntityId() != null ? super.getEntityId() : getDocumentId();
	}
}
