/*
 * Describes one shared access link: which document, message or folder it opens (three Long ids),
 * the owner's ID, a secret and a password hash, four permission switches, and the limits and
 * notification setting for its use. Every declared field except folderInfo, url and inGraceTime is
 * named in the attribute list. Nothing here checks that exactly one of the three targets is set.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.BinaryValue;

/**
 * A shared access link to a document, message or folder, opened with its secret; url and inGraceTime (already retired, kept for a grace time) are not stored.
 */
public class SharedAccess extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated is listed but declared outside this class.
	 */
	private static final String[] attributeNames = { "documentId", "messageId", "folderId", "ownerSecSignId", "secret", "passwordHash", "readPermission", "writePermission", "deletePermission", "sharePermission", "singleAccess", "timeoutMinutes", "notifyDonorMode", "accessCount", "maxAccessCount", "comment", "receiverAddress", "sharedName", "dateCreated" };

	private String folderInfo;
	private Long documentId;
	private Long messageId;
	private Long folderId;
	private String ownerSecSignId;
	/**
	 * secret and passwordHash are BinaryValue references, stored as given without copying.
	 */
	private BinaryValue secret;
	private BinaryValue passwordHash;
	/**
	 * The four permissions are separate Booleans, each null until set, so a check must handle null
	 * explicitly rather than unbox.
	 */
	private Boolean readPermission;
	private Boolean writePermission;
	private Boolean deletePermission;
	private Boolean sharePermission;
	private Boolean singleAccess;
	/**
	 * Integer minutes, null when unset. The setter accepts any value, including zero or a negative
	 * number.
	 */
	private Integer timeoutMinutes;
	/**
	 * Holds a NotificationMode value: 0 NEVER, 1 EACH_ACCESS, 2 FIRST_ACCESS. The setter does not
	 * check it, so a value of 5 is kept as is, and NotificationMode.describe(5) yields "in mode
	 * 5".
	 */
	private Integer notifyDonorMode;
	/**
	 * accessCount and maxAccessCount are independent Integers. Nothing here compares them or
	 * increments accessCount.
	 */
	private Integer accessCount;
	private Integer maxAccessCount;
	private String comment;
	private String receiverAddress;
	private String sharedName;
	private String url;
	/**
	 * A primitive boolean, so it is false on a new object rather than null.
	 */
	private boolean inGraceTime;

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

	public Long getMessageId()
	{
		return messageId;
	}

	public void setMessageId(Long messageId)
	{
		this.messageId = messageId;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public String getOwnerSecSignId()
	{
		return ownerSecSignId;
	}

	public void setOwnerSecSignId(String ownerSecSignId)
	{
		this.ownerSecSignId = ownerSecSignId;
	}

	public BinaryValue getSecret()
	{
		return secret;
	}

	public void setSecret(BinaryValue secret)
	{
		this.secret = secret;
	}

	public BinaryValue getPasswordHash()
	{
		return passwordHash;
	}

	public void setPasswordHash(BinaryValue passwordHash)
	{
		this.passwordHash = passwordHash;
	}

	public Boolean getReadPermission()
	{
		return readPermission;
	}

	public void setReadPermission(Boolean readPermission)
	{
		this.readPermission = readPermission;
	}

	public Boolean getWritePermission()
	{
		return writePermission;
	}

	public void setWritePermission(Boolean writePermission)
	{
		this.writePermission = writePermission;
	}

	public Boolean getDeletePermission()
	{
		return deletePermission;
	}

	public void setDeletePermission(Boolean deletePermission)
	{
		this.deletePermission = deletePermission;
	}

	public Boolean getSharePermission()
	{
		return sharePermission;
	}

	public void setSharePermission(Boolean sharePermission)
	{
		this.sharePermission = sharePermission;
	}

	public Boolean getSingleAccess()
	{
		return singleAccess;
	}

	public void setSingleAccess(Boolean singleAccess)
	{
		this.singleAccess = singleAccess;
	}

	public Integer getTimeoutMinutes()
	{
		return timeoutMinutes;
	}

	public void setTimeoutMinutes(Integer timeoutMinutes)
	{
		this.timeoutMinutes = timeoutMinutes;
	}

	public Integer getNotifyDonorMode()
	{
		return notifyDonorMode;
	}

	public void setNotifyDonorMode(Integer notifyDonorMode)
	{
		this.notifyDonorMode = notifyDonorMode;
	}

	public Integer getAccessCount()
	{
		return accessCount;
	}

	public void setAccessCount(Integer accessCount)
	{
		this.accessCount = accessCount;
	}

	public Integer getMaxAccessCount()
	{
		return maxAccessCount;
	}

	public void setMaxAccessCount(Integer maxAccessCount)
	{
		this.maxAccessCount = maxAccessCount;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getReceiverAddress()
	{
		return receiverAddress;
	}

	public void setReceiverAddress(String receiverAddress)
	{
		this.receiverAddress = receiverAddress;
	}

	public String getSharedName()
	{
		return sharedName;
	}

	public void setSharedName(String sharedName)
	{
		this.sharedName = sharedName;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Uses the is prefix because the field is primitive. Every other flag here is a Boolean read
	 * through a get method.
	 */
	public boolean isInGraceTime()
	{
		return inGraceTime;
	}

	public void setInGraceTime(boolean inGraceTime)
	{
		this.inGraceTime = inGraceTime;
	}

	/** Where the shared folder is (its path on the portal); filled for the client, not stored. */
	public String getFolderInfo()
	{
		return folderInfo;
	}

	/**
	 * Accepts any string, including null. folderInfo is not in the attribute list.
	 */
	public void setFolderInfo(String folderInfo)
	{
		this.folderInfo = folderInfo;
	}
}
