/*
 * Holds the latest state of one document: its folder, its signature and encryption states as
 * Integer codes, its creation and last-modified dates, and who made the last change, of which
 * change type and with what comment. The attribute list has ten names, including name, for which
 * this class declares no field. The class only stores values; nothing here derives one field from
 * another or checks the codes.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * The last change of a document.
 */
public class DocStatus extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "documentId", "name", "folderId", "signatureState", "encryptionState", "creationDate", "lastModified", "changedBySecSignId", "changeTypeId", "comment" };

	private Long documentId;
	private Long folderId;
	/**
	 * These are Integer codes whose meanings are not defined in this class, and a null means the
	 * state was never set.
	 */
	private Integer signatureState;
	private Integer encryptionState;
	/**
	 * Both dates are mutable java.util.Date objects. The getters hand out the same instance, so
	 * changing a returned date in place also changes this status.
	 */
	private Date creationDate;
	private Date lastModified;
	/**
	 * The changer is named by a SecSign ID string, not by a numeric user id.
	 */
	private String changedBySecSignId;
	/**
	 * changeTypeId is a Long, so it must be unboxed before it is compared with int codes. Unboxing
	 * a null value throws NullPointerException.
	 */
	private Long changeTypeId;
	private String comment;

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

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Integer getSignatureState()
	{
		return signatureState;
	}

	public void setSignatureState(Integer signatureState)
	{
		this.signatureState = signatureState;
	}

	public Integer getEncryptionState()
	{
		return encryptionState;
	}

	public void setEncryptionState(Integer encryptionState)
	{
		this.encryptionState = encryptionState;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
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
}
