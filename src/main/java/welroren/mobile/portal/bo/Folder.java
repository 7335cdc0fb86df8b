/*
 * Describes one portal folder. Its stored attributes include owner, parent, type, access and view
 * settings, flags, label, sort order and deletion date, and it also carries fields filled for
 * display. getFolderId and setFolderId are aliases for the inherited id, and addSharedAccess grows
 * the shared access list, creating the list on first use. The attribute list also names name,
 * description and dateCreated, which are not declared here. Nothing in this class loads or saves
 * the display fields; whoever builds a Folder for a client sets them through the setters.
 */
package welroren.mobile.portal.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secsignersigg.BaseConfig;

/**
 * A folder of the portal; notes, accesses, status, flags, shared accesses, application, content size and the protocol's numeric owner and creator ids are filled for the client and not stored.
 */
public class Folder extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The list holds exactly fifteen names. notes, accesses, status, flags, sharedAccesses,
	 * contentSize, application, creatorId and ownerId are left out of it.
	 */
	private static final String[] attributeNames = { "name", "description", "owner", "parentId", "folderType", "applicationId", "accessType", "viewMode", "systemFlag", "deletedFlag", "notification", "label", "sortOrder", "dateCreated", "dateDeleted" };

	/**
	 * owner is a String and is distinct from the Long ownerId below. The two are separate fields,
	 * and nothing keeps them in step.
	 */
	private String owner;
	/**
	 * This field holds only the parent's id, not a Folder object.
	 */
	private Long parentId;
	private Long folderType;
	private String applicationId;
	private Long accessType;
	private Long viewMode;
	private Integer systemFlag;
	/**
	 * deletedFlag is a Long while systemFlag is an Integer. Compare them with equals or after
	 * unboxing, not with == against other boxed values.
	 */
	private Long deletedFlag;
	private Integer notification;
	private Integer label;
	private Long sortOrder;
	private Date dateDeleted;
	/**
	 * notes and accesses are arrays, and sharedAccesses is a List. The setters keep the caller's
	 * object, so later changes to that object show through this folder.
	 */
	private Note[] notes;
	private FolderAccess[] accesses;
	private FolderStatus status;
	private FolderFlags flags;
	private List<SharedAccess> sharedAccesses;
	private Long contentSize;
	private PortalApiApp application;
	private Long creatorId;
	private Long ownerId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public void setParentId(Long parentId)
	{
		this.parentId = parentId;
	}

	public Long getFolderType()
	{
		return folderType;
	}

	public void setFolderType(Long folderType)
	{
		this.folderType = folderType;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public Long getAccessType()
	{
		return accessType;
	}

	public void setAccessType(Long accessType)
	{
		this.accessType = accessType;
	}

	public Long getViewMode()
	{
		return viewMode;
	}

	public void setViewMode(Long viewMode)
	{
		this.viewMode = viewMode;
	}

	public Integer getSystemFlag()
	{
		return systemFlag;
	}

	public void setSystemFlag(Integer systemFlag)
	{
		this.systemFlag = systemFlag;
	}

	public Long getDeletedFlag()
	{
		return deletedFlag;
	}

	public void setDeletedFlag(Long deletedFlag)
	{
		this.deletedFlag = deletedFlag;
	}

	public Integer getNotification()
	{
		return notification;
	}

	public void setNotification(Integer notification)
	{
		this.notification = notification;
	}

	public Integer getLabel()
	{
		return label;
	}

	public void setLabel(Integer label)
	{
		this.label = label;
	}

	public Long getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Long sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public Date getDateDeleted()
	{
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted)
	{
		this.dateDeleted = dateDeleted;
	}

	public Note[] getNotes()
	{
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	public FolderAccess[] getAccesses()
	{
		return accesses;
	}

	public void setAccesses(FolderAccess[] accesses)
	{
		this.accesses = accesses;
	}

	public FolderStatus getStatus()
	{
		return status;
	}

	public void setStatus(FolderStatus status)
	{
		this.status = status;
	}

	public FolderFlags getFlags()
	{
		return flags;
	}

	public void setFlags(FolderFlags flags)
	{
		this.flags = flags;
	}

	public List<SharedAccess> getSharedAccesses()
	{
		return sharedAccesses;
	}

	public void setSharedAccesses(List<SharedAccess> sharedAccesses)
	{
		this.sharedAccesses = sharedAccesses;
	}

	public Long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize(Long contentSize)
	{
		this.contentSize = contentSize;
	}

	public PortalApiApp getApplication()
	{
		return application;
	}

	public void setApplication(PortalApiApp application)
	{
		this.application = application;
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
	 * The id under the name of the id column.
	 */
	public Long getFolderId()
	{
		// This reads the inherited id, so getFolderId and getId always agree. For example, after
		// setId(5L) this returns 5.
		return getId();
	}

	public void setFolderId(Long folderId)
	{
		// This writes through setId, so there is no separate folderId field to keep in sync.
		setId(folderId);
	}

	public void addSharedAccess(SharedAccess sharedAccess)
	{
		// The list is created lazily. A folder built without shared accesses keeps null here until
		// the first add, so getSharedAccesses can still return null.
		if (sharedAccesses == null)
		{
			sharedAccesses = new ArrayList<>();
		}
		// There is no duplicate check, so adding the same SharedAccess twice stores it twice. If
		// setSharedAccesses was given an unmodifiable list, this add throws
		// UnsupportedOperationException.
		sharedAccesses.add(sharedAccess);
	}
}
