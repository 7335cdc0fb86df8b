/*
 * Combines a soft signature unit's status data with the holder's first name, last name and e-mail
 * address. The status data covers holder, certificate profile, validity dates, activation, seal
 * and password flags, and procedure. It carries no key, certificate or password. It reports
 * SoftSignUnitID as its key field and is not cacheable. Only orgId, userIdId and active have
 * setters in this class.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

public class SoftSignUnitIdProf extends BaseConfig
{

	/**
	 * Attribute names differ in case from the fields, such as "userIdID", "firstname" and
	 * "lastname"; they are returned exactly as they stand.
	 */
	private static final String[] attributeNames = new String[] {"orgId", 
			"userIdID",
			"CertProfileId",
			"holder",
			"authPwdIsInitial",
			"authPwdDateChanged",
			"CertValidNotAfter",
			"CertValidNotBefore",
			"Active",
			"isSeal",
			"ActivationDate",
			"description",
			"procedureName",
			"firstname",
			"lastname",
			"emailAddress" };
	
	private static final long serialVersionUID = 20250704001L;
	private String holder;
	private Boolean active;
	private Date certValidNotAfter; // certificate validity: end date
	private Date certValidNotBefore; // certificate validity: start date
	private Boolean isSeal;
	private Boolean authPwdIsInitial;
	private Date authPwdDateChanged;
	private Date activationDate;

	private String procedureName;
	private Long certProfileId;
	private Long orgId;
	private Long userIdId;
	private String firstName;
	private String lastName;
	private String emailAddress;

	/**
	 * Names a key that is neither a field nor an entry in attributeNames of this class.
	 */
	@Override
	public String getKeyFields() {
		return "SoftSignUnitID";
	}
		
	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
	
	public String getHolder() {
		return this.holder;
	}

	public Long getCertProfileId() {
		return this.certProfileId;
	}

	public Date getActivationDate() {
		return this.activationDate;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() {
		return this.active;
	}
	
	public Date getCertValidNotAfter() {
		return this.certValidNotAfter;
	}

	public Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public String getProcedureName() {
		return procedureName;
	}

	/**
	 * Prints holder, the base description, the seal and password flags, the password change date
	 * and the holder's name and e-mail; no secret is held here to mask.
	 */
	@Override
	public String toString() {
		return "holder=" + holder
				+ ", description=" + this.getDescription()
				+ ", isSeal=" + isSeal
				+ ", authPwdIsInitial=" + this.authPwdIsInitial
				+ ", authPwdDateChanged=" + this.authPwdDateChanged 
				+ "first name = " + this.firstName 
				+ ", last name = " + this.lastName
				+ ", e-mail=" + this.emailAddress; 
 			
	}

}
