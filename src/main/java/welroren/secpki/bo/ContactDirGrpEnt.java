/*
 * Links one contact directory entry to one contact directory group, and validate requires both
 * ids. The pair of ids is reported as the key fields, and the record is reported as neither
 * cacheable nor deletable.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

public class ContactDirGrpEnt extends BaseConfig
{
	private static final long serialVersionUID = 20250616001L;
	/**
	 * Only the two ids have fields here; dateCreated and createdBy have none in this class.
	 */
	private static final String[] attributeNames = new String[] { "contactDirGroupId", "contactDirEntryId", "dateCreated", "createdBy" };
	
	// Foreign keys
	private Long contactDirGroupId;
	private Long contactDirEntryId;
	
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
        checkNotNull ("contactDirGroupId", getContactDirGroupId());
        checkNotNull ("contactDirEntryId", getContactDirEntryId());
	}
	
	@Override
	public boolean isCacheable() {
		return false;
	}

	/**
	 * Comma-separated with a space, group id first, then entry id.
	 */
	@Override
	public String getKeyFields() {
		return "contactDirGroupId, contactDirEntryId";
	}
	
	@Override
	public boolean isDeletable() {
		return false;
	}

	public Long getContactDirGroupId() {
		return this.contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public Long getContactDirEntryId() {
		return this.contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId) {
		this.contactDirEntryId = contactDirEntryId;
	}

}
