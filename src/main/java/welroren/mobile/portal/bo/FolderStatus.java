/*
 * Holds the latest state of one folder: its id, its parent, the last-modified date, a String
 * status, who made the change, the change type, a comment and an Integer changeDetail. The list
 * also names name, which has no field in this class. The other eight attributes match the declared
 * fields one to one. The class only stores values and checks none of them.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * The last change of a folder.
 */
public class FolderStatus extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "folderId", "parentFolderId", "name", "lastModified", "status", "changedBySecSignId", "changeTypeId", "comment", "changeDetail" };

	private Long folderId;
	private Long parentFolderId;
	private Date lastModified;
	/**
	 * status is a String here, while FolderStatusHstry keeps an Integer status, so copying from
	 * one to the other needs a conversion.
	 */
	private String status;
	private String changedBySecSignId;
	/**
	 * changeTypeId is a Long. To name it with FolderChangeType.nameOf, which takes an int, it must
	 * be unboxed and narrowed. For example, 5L becomes 5 and yields MOVED, while 2 yields unknown.
	 * A null value throws on unboxing.
	 */
	private Long changeTypeId;
	private String comment;
	private Integer changeDetail;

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

	public Long getParentFolderId()
	{
		return parentFolderId;
	}

	public void setParentFolderId(Long parentFolderId)
	{
		this.parentFolderId = parentFolderId;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getChangedBySecSignId()
	{
		return changedBySecSignId;
	}

	public void setChangedBySecSignId(String changedBySecSignId)
	{
		this.changedBySecSignId = changedBySecSignId;
	}

	public Long getChangeTypeId()
	{
		return changeTypeId;
	}

	public void setChangeTypeId(Long changeTypeId)
	{
		this.changeTypeId = changeTypeId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Integer getChangeDetail()
	{
		return changeDetail;
	}

	public void setChangeDetail(Integer changeDetail)
	{
		this.changeDetail = changeDetail;
	}
}
