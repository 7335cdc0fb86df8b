/*
 * Extends StatusHstry with folder-specific fields: the folder, a target folder and an Integer
 * status. getType marks every instance with 0, and getEntityId falls back to folderId.
 */
package welroren.mobile.portal.bo;

/**
 * A change in the history of a folder.
 */
public class FolderStatusHstry extends StatusHstry
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "folderId", "targetFolderId", "status", "name", "comment", "changeTypeId",
		"changedBySecSignId", "affectedSecSignId", "statusChangeDate" };

	private Long folderId;
	private Long targetFolderId;
	private Integer status;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public int getType()
	{
		// Returns the constant 0 for every folder entry, against 1 in DocStatusHstry.
		return 0;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Long getTargetFolderId()
	{
		return targetFolderId;
	}

	public void setTargetFolderId(Long targetFolderId)
	{
		this.targetFolderId = targetFolderId;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	/** The folder the entry is of, unless another entity is set. */
	@Override
	public Long getEntityId()
	{
		// For example, with no entity id set and folderId 12 this returns 12. Once the superclass
		// holds 30, it returns 30.
		return super.getEntityId() != null ? super.getEntityId() : getFolderId();
	}
}
