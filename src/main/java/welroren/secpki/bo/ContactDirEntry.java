/*
 * Holds one contact in a contact directory: the required directory id, an optional user id, and
 * text attributes for e-mail, SecSign id, title, names, department, company and mobile number.
 * defAttributes hands the base class the attribute names, spelled as the fields. validate adds
 * field checks after the base class's own checks.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

public class ContactDirEntry extends BaseConfig 
{
	private static final long serialVersionUID = 20250716001L;
	/**
	 * Ten names, one per field and spelled exactly as the fields; keep the two in step when adding
	 * or renaming a field.
	 */
	private static final String[] attributeNames = new String[] { "contactDirectoryId", "emailAddress", "secSignId", "userIdId", "title", "firstName", "lastName", "department", "companyName", "mobilePhoneNr" };
	
	// Foreign keys
	private Long contactDirectoryId;
	
	// Business attributes
	private String emailAddress;
	private String secSignId;
	/**
	 * Not checked in validate, so it may stay null.
	 */
	private Long userIdId;
	private String title;
	private String firstName;
	private String lastName;
	private String department;
	private String companyName;
	private String mobilePhoneNr;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws ValidationException2
	{
		// Base checks run first, so a failure there comes before any check below.
		super.validate();
	    // Business logic validation checks
        
        // Foreign keys must not be null
        checkNotNull ("contactDirectoryId", getContactDirectoryId());
        // Business attributes
        checkMaxLength ("emailAddress", this.emailAddress, 255);
        // Each of the eight text attributes gets the same 255 limit; a new text field needs its
        // own line here to be bounded.
        checkMaxLength ("secSignId", this.secSignId, 255);
        checkMaxLength ("title", this.title, 255);
        checkMaxLength ("firstName", getFirstName(), 255);
        checkMaxLength ("lastName", getLastName(), 255);
        checkMaxLength ("department", this.department, 255);
        checkMaxLength ("companyName", this.companyName, 255);
        checkMaxLength ("mobilePhoneNr", getMobilePhoneNr(), 255);
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFirstName() {
		return this.firstName;
    }
    
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

    public String getLastName() {
		return this.lastName;
    }
    
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Long getContactDirectoryId() {
		return this.contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setDepartment(String department) {
		this.department = department;
	}

    public void setCompanyName(String companyName) {
		this.companyName = companyName;
    }

    public String getMobilePhoneNr() {
		return mobilePhoneNr;
    }
    
    public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public String getTitle() {
		return title;
	}

	public String getDepartment() {
		return department;
	}

	public String getCompanyName() {
		return companyName;
	}
}
