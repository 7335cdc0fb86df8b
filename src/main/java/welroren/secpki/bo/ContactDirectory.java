/*
 * Holds an organisation's contact directory: its name, owner, default flag, entry type and
 * directory type. validate requires the organisation id, the owner id and the default flag, and
 * checks the name as required with at most 255 characters. entryType and directoryTypeId are not
 * checked.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

public class ContactDirectory extends BaseConfig
{
	private static final long serialVersionUID = 20250625001L;
	/**
	 * Six names spelled as the fields; entryType has a setter but no getter here.
	 */
	private static final String[] attributeNames = new String[] { "orgId", "name", "ownerId", "isDefault", "entryType", "directoryTypeId" };
	

	// Foreign keys
	private Long orgId;
	
	// Business attributes
	private String name;
	private Long ownerId;
	private Boolean isDefault;
	/** "ContactDirectory" unless set (the column's default). */
	private String entryType;
	/** 1 for the organisation's single directory. */
	private Long directoryTypeId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2
	{
		super.validate();
	    // Business logic validation checks
        
        // Foreign keys must not be null
        checkNotNull ("orgId", getOrgId());
        checkRequiredMaxLength ("name", getName(), 255);
        checkNotNull ("ownerId", getOwnerId());
        checkNotNull ("isDefault", getIsDefault());
	 }
	

	/**
	 * Alias for the base id; the deprecated setRecordId writes through setId, so both always read
	 * the same value.
	 */
	public Long getRecordId() {
		return getId();
	}

	@Deprecated
	public void setRecordId(Long recordId) {
		setId(recordId);
	}

	public Long getOrgId() {
		return this.orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overridden so the name is read from and written to this class's own field.
	 */
	@Override
	public String getName() {
		return name;
	}	
	
	@Override
	public void setName(String name) {
		this.name = name;
	}	
	
	public Long getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	
	public Boolean getIsDefault() {
		return this.isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}


	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

	public void setDirectoryTypeId(Long directoryTypeId) {
		this.directoryTypeId = directoryTypeId;
	}

	public Long getDirectoryTypeId() {
		return directoryTypeId;
	}
}
