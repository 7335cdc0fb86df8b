/*
 * Holds a soft signature unit: a stored key and certificate with the holder, owner e-mail,
 * activation and validity dates, and a seal flag. It also holds two passwords and a download
 * ticket. The key's password can carry a marker prefix: setEncrPassword(password, true) adds it,
 * isEncrPasswordEncrypted recognises it, and getEncrPasswordPlain strips it. validate does not
 * call the base checks; it throws a ValidationException2 for the first missing required value or
 * over-long text. setId also copies the id into recordId, and toString prints fingerprints and
 * masked passwords in place of raw secrets.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.FingerprintFormatter;
import welroren.secsignersigg.ValidationException2;

public class SoftSignUnit extends BaseConfig
{
	private static final long serialVersionUID = 20250704001L;

	/**
	 * Raw key and certificate bytes; getKeyBytes and getEncryptedKey both return this same
	 * keyBytes array.
	 */
	private byte[] keyBytes; //softkey
	private byte[] certificate; //cert
	private String encrPassword; //encrpassword
	private String authPassword; //authpassword
	private String holder; //holder
	// e-mail address of the certificate owner
	private String certOwnerEmail; 
	private Boolean active; //Active
	private Date activationDate; //ActivationDate
	private Date certValidNotAfter; //CertValidNotAfter
	private Boolean isSeal; //isSeal
	private Boolean authPwdIsInitial; //authPwdIsInitial
	private Date authPwdDateChanged; //authPwdDateChanged
	private Date dwnldTicketCreated; //dwnldTicketCreated
	
	private Long orgId;
	private Long userIdId;

	private Long certProfileId; //CertProfileId
	
	/**
	 * Kept equal to the base id by setId; setRecordId alone changes only this field.
	 */
	private Long recordId;

	/**
	 * Ticket text is limited to 255 characters by validate; dwnldTicketCreated is neither checked
	 * nor set alongside it here.
	 */
	private String downloadTicket; //downloadTicket
	private Date certValidNotBefore; //CertValidNotBefore
	private String procedureName; //procedureName
	
	/**
	 * Attribute spellings differ in case from the field names ("Active"); keep them exactly as
	 * they are.
	 */
	private static final String[] attributeNames = new String[] {"orgId", 
			"userIdID",
			"CertOwnerEmail",
			"holder",
			"keyBytes",
			"certificate",
			"authpassword",
			"encrpassword",
			"authPwdIsInitial",
			"authPwdDateChanged",
			"Active",
			"isSeal",
			"ActivationDate",
			"CertProfileId",
			"CertValidNotAfter",
			"CertValidNotBefore",
			"downloadTicket",
			"dwnldTicketCreated",
			"procedureName",
			"Description" };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws ValidationException2
	{
		// The four required values are checked in this order and the first null one is reported,
		// so a unit missing both encrPassword and Active reports only encrPassword.
		if (this.getEncrPassword() == null) {
			throw new ValidationException2(this, "encrPassword", BoErrorType.VALUE_MISSING);
		}
		if (this.getActive() == null) {
			throw new ValidationException2(this, "Active", BoErrorType.VALUE_MISSING);
		}
		if (this.getIsSeal() == null) {
			throw new ValidationException2(this, "isSeal", BoErrorType.VALUE_MISSING);
		}
		if (this.getAuthPwdIsInitial() == null) {
			throw new ValidationException2(this, "authPwdIsInitial", BoErrorType.VALUE_MISSING);
		}
		   
		// Each length check below lets null pass and throws only above 255 characters: 255 passes,
		// 256 fails.
		String ownerEmail = this.getCertOwnerEmail();
		if (ownerEmail != null && ownerEmail.length() > 255) {
			throw new ValidationException2(this, "CertOwnerEmail", BoErrorType.VALUE_TOO_LONG);
		}

		String ticket = this.getDownloadTicket();
	    if (null!= ticket && ticket.length() > 255) { 
	    	throw new ValidationException2(this, "downloadTicket", BoErrorType.VALUE_TOO_LONG); 
	    }
	    
	    String procName = this.getProcedureName();
		if (procName != null && procName.length() > 255) {
			throw new ValidationException2(this, "procedureName", BoErrorType.VALUE_TOO_LONG);
		}
		
		// Description has no field in this class; its value comes from the base class's
		// getDescription.
		String desc = this.getDescription();
		if (desc != null && desc.length() > 255) {
			throw new ValidationException2(this, "Description", BoErrorType.VALUE_TOO_LONG);
		}
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return this.userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
	
	// Possibly plain, possibly carrying the encryption prefix
	public String getEncrPassword() {
		return this.encrPassword;
	}

	// Without the encryption prefix
	public String getEncrPasswordPlain() {
		// Strips the marker only when isEncrPasswordEncrypted holds; a marked value of 45
		// characters (15 for the marker plus 30) fails the length rule and is returned whole,
		// marker included.
		boolean encryptedPasswordFlag = this.isEncrPasswordEncrypted();
		return (encryptedPasswordFlag ? this.encrPassword.substring("#encrMasterPwd#".length()) : this.encrPassword);
	}

	/**
	 * Stores the value as given, without adding or removing the marker.
	 */
	public void setEncrPassword(String encryptedPassword) {
		this.encrPassword = encryptedPassword;
	}

	public void setEncrPassword(String password, boolean encrypted) {
		// With encrypted true the 15-character marker is prepended, so isEncrPasswordEncrypted
		// afterwards holds only for a password of more than 40 characters; with false the value is
		// stored unchanged.
		this.encrPassword = (encrypted ? "#encrMasterPwd#" + password : password); 
	}

	// Encrypted values carry the prefix and are longer than 55 characters
	public boolean isEncrPasswordEncrypted() {
		// Needs all three: non-null, the marker prefix, and a total length over 55; a null
		// password counts as not encrypted.
		return  (this.encrPassword != null &&
				 this.encrPassword.startsWith("#encrMasterPwd#") &&
				 this.encrPassword.length() > 55);
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
	
	public String getHolder() {
		return this.holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}
	
	public byte[] getKeyBytes() {
		return this.keyBytes;
	}

	/**
	 * The soft key as stored (a password-protected PKCS#12 or encrypted PKCS#8), as getKeyBytes.
	 */
	public byte[] getEncryptedKey() {
		return this.keyBytes;
	}

	/**
	 * The soft key's password as UTF-8 bytes, as stored: one encrypted with the master password
	 * keeps its marker (see isEncrPasswordEncrypted); null if none is set.
	 */
	public byte[] getPassword() {
		return this.encrPassword == null ? null : this.encrPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public void setKeyBytes(byte[] keyBytes) {
		this.keyBytes = keyBytes;
	}

	public byte[] getCertificate() {
		return this.certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
	
	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
	
	public Long getCertProfileId() {
		return this.certProfileId;
	}

	public Date getDwnldTicketCreated() {
		return this.dwnldTicketCreated;
	}

	public void setDwnldTicketCreated(Date dwnldTicketCreated) {
		this.dwnldTicketCreated = dwnldTicketCreated;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() {
		return this.active;
	}

	public void setIsSeal(Boolean isSeal) {
		this.isSeal = isSeal;
	}
	
	public Boolean getIsSeal() {
		return this.isSeal;
	}
	
	public void setAuthPwdIsInitial(Boolean authPwdIsInitial) {
		this.authPwdIsInitial = authPwdIsInitial;
	}
	
	public Boolean getAuthPwdIsInitial() {
		return this.authPwdIsInitial;
	}
	
	public void setAuthPwdDateChanged(Date authPwdDateChanged) {
		this.authPwdDateChanged = authPwdDateChanged;
	}
	
	public Date getAuthPwdDateChanged() {
		return this.authPwdDateChanged;
	}

	public Date getActivationDate() {
		return this.activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getCertValidNotAfter() {
		return this.certValidNotAfter;
	}

	public void setCertValidNotAfter(Date certValidNotAfter) {
		this.certValidNotAfter = certValidNotAfter;
	}
	
	public String getCertOwnerEmail() {
		return this.certOwnerEmail;
	}
	
	public void setCertOwnerEmail(String certOwnerEmail) {
		this.certOwnerEmail = certOwnerEmail;
	}
	
	@Override
	public void setId(Long id) {
		// Calls the base first, then mirrors the value into recordId, so getRecordId and getId
		// agree after every setId call.
		super.setId(id);
		this.setRecordId(id);
	}
	
	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public Long getRecordId() {
		return this.recordId;
	}

	public String getDownloadTicket() {
		return downloadTicket;
	}

	public void setDownloadTicket(String downloadTicket) {
		this.downloadTicket = downloadTicket;
	}

	public Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}
	
	/**
	 * Output masks both passwords, and shows key and certificate as fingerprints.
	 */
	@Override
	public String toString() {
		// A null password prints as null and a set one as ***, so the output shows whether each is
		// present; holder and owner e-mail print as stored.
		return "holder=" + holder
			+ ", key="+ FingerprintFormatter.format(keyBytes)
			+ ", cert="+ FingerprintFormatter.format(certificate)
			+ ", isSeal=" + isSeal
			+ ", encrPassword=" + (encrPassword == null ? null : "***")
			+ ", authPassword=" + (authPassword == null ? null : "***")
			+ ", authPwdIsInitial=" + authPwdIsInitial
			+ ", authPwdDateChanged=" + authPwdDateChanged
			+ ", cert owner e-mail=" + certOwnerEmail;
	}

}
