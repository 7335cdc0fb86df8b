/*
 * Records that a contact directory is shared with a user or an organisation, with flags for adding
 * and editing entries. validate requires the directory id and both flags. The two share targets
 * are not checked, so either, both or neither may be set.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

public class ContactDirShare extends BaseConfig
{
	private static final long serialVersionUID = 20250613001L;
	private static final String[] attributeNames = new String[] { "contactDirectoryId", "sharedWithUserIdId", "sharedWithOrgId", "allowAdd", "allowEdit", "dateCreated", "createdBy" };
	
	// Foreign keys, key values
	private Long contactDirectoryId;
	/**
	 * Only setters exist for the two share targets in this class.
	 */
	private Long sharedWithUserIdId;
	private Long sharedWithOrgId;
	
	// Business attributes
	private Boolean allowAdd;
	private Boolean allowEdit;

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
        checkNotNull ("contactDirectoryId", getContactDirectoryId());
        // Business attributes
        checkNotNull ("allowAdd", allowAdd);
        checkNotNull ("allowEdit", allowEdit);
	}
	
	public Long getContactDirectoryId() {
		return this.contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public void setSharedWithUserIdId(Long sharedWithUserIdId) {
		this.sharedWithUserIdId = sharedWithUserIdId;
	}

	public void setSharedWithOrgId(Long sharedWithOrgId) {
		this.sharedWithOrgId = sharedWithOrgId;
	}

	/**
	 * Returns the wrapper as stored, which is null until setAllowAdd is called.
	 */
	public Boolean getAllowAdd() {
		return this.allowAdd;
	}
	
	public void setAllowAdd(Boolean allowAdd) {
		this.allowAdd = allowAdd;
	}

	public Boolean getAllowEdit() {
		return this.allowEdit;
	}
	
	public void setAllowEdit(Boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

}
