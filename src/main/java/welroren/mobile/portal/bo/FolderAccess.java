/*
 * Grants a subject access to one folder. The subject is a SecSign ID, an ID group, or everybody
 * through generalAccess. The Boolean rights read, write, canDelete and canAdmin sit next to the
 * Long values permissions, accessOptions, accessType and accessFlags. The class also records the
 * inviting ID, whether the access was accepted and whether it is active. folder, groupName and
 * inherited are not in the attribute list, while dateCreated is listed without a field here. The
 * class only stores these values and does not reconcile the Boolean rights with the numeric
 * permissions.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Access of a SecSign ID, a group or everybody to a folder, with the rights read, write, delete and admin (invite).
 */
public class FolderAccess extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The list holds seventeen names. folder, groupName and inherited are left out of it.
	 */
	private static final String[] attributeNames = { "folderId", "secSignId", "secSignIdGroupId", "generalAccess", "applicationId", "accepted", "active", "read", "write", "canDelete", "canAdmin", "permissions", "accessOptions", "accessType", "accessFlags", "inviter", "dateCreated" };

	private Long folderId;
	/**
	 * secSignId, secSignIdGroupId and generalAccess are three independent fields. Nothing here
	 * makes sure that exactly one of them names the subject.
	 */
	private String secSignId;
	private Long secSignIdGroupId;
	private Boolean generalAccess;
	private String applicationId;
	private Boolean accepted;
	private Boolean active;
	private Boolean read;
	private Boolean write;
	private Boolean canDelete;
	private Boolean canAdmin;
	private Long permissions;
	private Long accessOptions;
	private Long accessType;
	private Long accessFlags;
	private String inviter;
	/**
	 * folder refers to the whole Folder object, alongside folderId. The two are set separately and
	 * may disagree.
	 */
	private Folder folder;
	private String groupName;
	/** Whether the access is a parent folder's; not stored: a stored access is the folder's own. */
	private Boolean inherited = Boolean.FALSE;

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

	public Long getSecSignIdGroupId()
	{
		return secSignIdGroupId;
	}

	public void setSecSignIdGroupId(Long secSignIdGroupId)
	{
		this.secSignIdGroupId = secSignIdGroupId;
	}

	public Boolean isGeneralAccess()
	{
		// This getter returns a Boolean object rather than a boolean. Bean tools accept the is
		// prefix only for primitive booleans, so they may not see it as a property. An unset value
		// returns null.
		return generalAccess;
	}

	public void setGeneralAccess(Boolean generalAccess)
	{
		this.generalAccess = generalAccess;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public Boolean isAccepted()
	{
		// This uses the same Boolean is-getter form as isGeneralAccess and returns null until the
		// value is set.
		return accepted;
	}

	public void setAccepted(Boolean accepted)
	{
		this.accepted = accepted;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getWrite()
	{
		return write;
	}

	public void setWrite(Boolean write)
	{
		this.write = write;
	}

	public Boolean getCanDelete()
	{
		return canDelete;
	}

	public void setCanDelete(Boolean canDelete)
	{
		this.canDelete = canDelete;
	}

	public Boolean getCanAdmin()
	{
		return canAdmin;
	}

	public void setCanAdmin(Boolean canAdmin)
	{
		this.canAdmin = canAdmin;
	}

	public Long getPermissions()
	{
		return permissions;
	}

	public void setPermissions(Long permissions)
	{
		this.permissions = permissions;
	}

	public Long getAccessOptions()
	{
		return accessOptions;
	}

	public void setAccessOptions(Long accessOptions)
	{
		this.accessOptions = accessOptions;
	}

	public Long getAccessType()
	{
		return accessType;
	}

	public void setAccessType(Long accessType)
	{
		this.accessType = accessType;
	}

	public Long getAccessFlags()
	{
		return accessFlags;
	}

	public void setAccessFlags(Long accessFlags)
	{
		this.accessFlags = accessFlags;
	}

	public String getInviter()
	{
		return inviter;
	}

	public void setInviter(String inviter)
	{
		this.inviter = inviter;
	}

	public Folder getFolder()
	{
		return folder;
	}

	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public Boolean getInherited()
	{
		return inherited;
	}

	public void setInherited(Boolean inherited)
	{
		this.inherited = inherited;
	}
}
