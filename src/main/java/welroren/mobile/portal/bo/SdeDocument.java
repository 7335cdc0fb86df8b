/*
 * Describes one stored document. Its listed columns cover where it sits (folderId or messageId),
 * how it is stored (storageType, s3Key, size), its links to other rows (linkId, baseSdeDocumentId,
 * originalId, contentId), a label and its signature and encryption states. The fields from content
 * to ownerId are not in that list. addSharedAccess is the only method with logic: it builds the
 * sharedAccesses list on first use.
 */
package welroren.mobile.portal.bo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.DocumentContent;

/**
 * A stored document; its content is encrypted in a file or an S3 object. Content, file, notes, shared accesses, flags, status and hash signature are filled for the client and not stored.
 */
public class SdeDocument extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name, description and dateCreated are listed but declared outside this class. revisionCount,
	 * creatorId and ownerId are declared here but not listed.
	 */
	private static final String[] attributeNames = { "name", "description", "folderId", "messageId", "senderId", "size", "storageType", "s3Key", "version", "linkId", "baseSdeDocumentId", "originalId", "contentId", "label", "signatureState", "encryptionState", "dateCreated", "dateDeleted" };

	private Long folderId;
	private Long messageId;
	private String senderId;
	/**
	 * A Long, so null when unknown. Nothing here ties it to the length of content or file.
	 */
	private Long size;
	/**
	 * Held as a raw Long. This class defines no values for it and does not check s3Key against it.
	 */
	private Long storageType;
	private String s3Key;
	private Integer version;
	private Long linkId;
	private Long baseSdeDocumentId;
	private Long originalId;
	private Long contentId;
	/**
	 * label, signatureState and encryptionState are plain Integers with no range checks, and null
	 * when unset.
	 */
	private Integer label;
	private Integer signatureState;
	private Integer encryptionState;
	private Date dateDeleted;
	private DocumentContent content;
	private File file;
	private Note[] notes;
	/**
	 * Stays null until setSharedAccesses or addSharedAccess runs, so readers must allow for null
	 * as well as an empty list.
	 */
	private List<SharedAccess> sharedAccesses;
	private DocumentFlags flags;
	private DocStatus docStatus;
	private DocHashSig docHashSig;
	private Integer revisionCount;
	private Long creatorId;
	private Long ownerId;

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

	public Long getMessageId()
	{
		return messageId;
	}

	public void setMessageId(Long messageId)
	{
		this.messageId = messageId;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public Long getSize()
	{
		return size;
	}

	public void setSize(Long size)
	{
		this.size = size;
	}

	public Long getStorageType()
	{
		return storageType;
	}

	public void setStorageType(Long storageType)
	{
		this.storageType = storageType;
	}

	public String getS3Key()
	{
		return s3Key;
	}

	public void setS3Key(String s3Key)
	{
		this.s3Key = s3Key;
	}

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public Long getLinkId()
	{
		return linkId;
	}

	public void setLinkId(Long linkId)
	{
		this.linkId = linkId;
	}

	public Long getBaseSdeDocumentId()
	{
		return baseSdeDocumentId;
	}

	public void setBaseSdeDocumentId(Long baseSdeDocumentId)
	{
		this.baseSdeDocumentId = baseSdeDocumentId;
	}

	public Long getOriginalId()
	{
		return originalId;
	}

	public void setOriginalId(Long originalId)
	{
		this.originalId = originalId;
	}

	public Long getContentId()
	{
		return contentId;
	}

	public void setContentId(Long contentId)
	{
		this.contentId = contentId;
	}

	public Integer getLabel()
	{
		return label;
	}

	public void setLabel(Integer label)
	{
		this.label = label;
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

	public Date getDateDeleted()
	{
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted)
	{
		this.dateDeleted = dateDeleted;
	}

	public DocumentContent getContent()
	{
		return content;
	}

	public void setContent(DocumentContent content)
	{
		this.content = content;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public Note[] getNotes()
	{
		return notes;
	}

	/**
	 * Stores the array as given and accepts both an empty array and null.
	 */
	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	public List<SharedAccess> getSharedAccesses()
	{
		return sharedAccesses;
	}

	public void setSharedAccesses(List<SharedAccess> sharedAccesses)
	{
		this.sharedAccesses = sharedAccesses;
	}

	public DocumentFlags getFlags()
	{
		return flags;
	}

	public void setFlags(DocumentFlags flags)
	{
		this.flags = flags;
	}

	public DocStatus getDocStatus()
	{
		return docStatus;
	}

	public void setDocStatus(DocStatus docStatus)
	{
		this.docStatus = docStatus;
	}

	public DocHashSig getDocHashSig()
	{
		return docHashSig;
	}

	public void setDocHashSig(DocHashSig docHashSig)
	{
		this.docHashSig = docHashSig;
	}

	public Integer getRevisionCount()
	{
		return revisionCount;
	}

	public void setRevisionCount(Integer revisionCount)
	{
		this.revisionCount = revisionCount;
	}

	public Long getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(Long creatorId)
	{
		this.creatorId = creatorId;
	}

	public Long getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}

	/**
	 * Creates an ArrayList on the first call, so the field is never null afterwards, then appends.
	 * A null argument is appended as is, and duplicates are not checked. If the list came from
	 * setSharedAccesses, the caller's own list grows. If that list is unmodifiable, add throws
	 * UnsupportedOperationException.
	 */
	public void addSharedAccess(SharedAccess sharedAccess)
	{
		if (sharedAccesses == null)
		{
			sharedAccesses = new ArrayList<>();
		}
		sharedAccesses.add(sharedAccess);
	}
}
