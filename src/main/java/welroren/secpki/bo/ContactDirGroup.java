/*
 * Holds a named group inside a contact directory, with a flag for whether all members must sign.
 * validate requires the directory id and a set allMustSign flag, and checks the name as required
 * with at most 255 characters.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

public class ContactDirGroup extends BaseConfig
{
	private static final long serialVersionUID = 20250616002L;
	/**
	 * dateCreated, dateChanged, createdBy and modifiedBy have no field in this class.
	 */
	private static final String[] attributeNames = new String[] { "contactDirectoryId", "name", "allMustSign", "dateCreated", "dateChanged", "createdBy", "modifiedBy" };
	
	
	// Foreign keys
	private Long contactDirectoryId;
	
	// Business attributes
	private String name;
	private Boolean allMustSign;
	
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
        checkRequiredMaxLength ("name", getName(), 255);
        checkNotNull ("allMustSign", getAllMustSign());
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

	public Long getContactDirectoryId() {
		return this.contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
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
	
	public Boolean getAllMustSign() {
		return allMustSign;
	}

	public void setAllMustSign(Boolean allMustSign) {
		this.allMustSign = allMustSign;
	}

}
