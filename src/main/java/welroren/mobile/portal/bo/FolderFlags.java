/*
 * Keeps, for one folder and one SecSign ID, a dateUpdated timestamp and a deleted flag, so a
 * folder can be marked deleted for one ID and not for another. No uniqueness of the pair is
 * enforced here.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * The flags of a folder for one SecSign ID.
 */
public class FolderFlags extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "folderId", "secSignId", "dateUpdated", "deleted" };

	private Long folderId;
	private String secSignId;
	private Date dateUpdated;
	/**
	 * deleted is a Boolean object, so it is null until set, and unboxing it before then throws.
	 */
	private Boolean deleted;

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

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Date getDateUpdated()
	{
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated)
	{
		this.dateUpdated = dateUpdated;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}
}
