package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A change in the history of a folder (type 0) or a document (type 1): who changed it when.
 */
public abstract class StatusHstry extends BaseConfig
{
	/**
	 * This class declares no attributeNames and does not override defAttributes; getType is left
	 * to subclasses.
	 */
	private static final long serialVersionUID = 1L;

	private String changedBySecSignId;
	/**
	 * A Date is mutable, and the getter and setter share the same object with the caller.
	 */
	private Date statusChangeDate;
	private Long changeTypeId;
	private String affectedSecSignId;
	private String comment;
	/**
	 * entityId and changeTypeId are Longs, null until set; no range is checked here.
	 */
	private Long entityId;

	/**
	 * 0 for a folder, 1 for a document.
	 */
	public abstract int getType();

	public String getChangedBySecSignId()
	{
		return changedBySecSignId;
	}

	public void setChangedBySecSignId(String changedBySecSignId)
	{
		this.changedBySecSignId = changedBySecSignId;
	}

	public Date getStatusChangeDate()
	{
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate)
	{
		this.statusChangeDate = statusChangeDate;
	}

	public Long getChangeTypeId()
	{
		return changeTypeId;
	}

	public void setChangeTypeId(Long changeTypeId)
	{
		this.changeTypeId = changeTypeId;
	}

	public String getAffectedSecSignId()
	{
		return affectedSecSignId;
	}

	public void setAffectedSecSignId(String affectedSecSignId)
	{
		this.affectedSecSignId = affectedSecSignId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * The id of the folder or document, as the client protocol carries it; not stored.
	 */
	public Long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}
}
