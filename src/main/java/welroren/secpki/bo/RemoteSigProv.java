/*
 * Holds one remote signature provider's configuration for an organisation. It covers the provider
 * type, an active flag and the signature levels allowed. It also holds connection data for several
 * provider kinds: service URLs, HTTP basic-auth and partner credentials, OIDC client data, and
 * cloud signature base URL and account. "name" appears among the attribute names with no field
 * here, and getKey reads it through the base class's getName. The attached softSignUnit object is
 * not listed among the attributes. The class has no validate override, so only the base checks
 * apply.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.RemoteSigTypes;

public class RemoteSigProv extends BaseConfig 
{
	private static final long serialVersionUID = 20250602001L;
    /**
     * Each entry except "name" matches a field of this class by spelling; a new field needs an
     * entry here and its own getter and setter.
     */
    private static final String[] attributeNames = new String[] {
		"orgId",
	    "remSigProvTypeId",
	    "name",
	    "active",
		//Signature types allowed
		"simpleSigAllowed",
		"advancedSigAllowed",
		"qualSigAllowed",
		"digSealSigAllowed",
		//MA data fields
		"signmeApiUrl",
		"signmeWebUrl",
		"signUrl",
		"pendingUrl",
		"verifyEvidenceUrl",
		"mabRedirectUri",
		"mabWellKnownUrl",
		"mabEidas",
		"prefIdentVerType",
		"httpBasicAuthUser",
		"httpBasicAuthPwd",
		"partnerRole",
		"partnerAccount",
		"partnerAccountPwd",
		//OIDC MAB fields
		"mabClientId",
		"mabClientSecret",
		"claimedIdentity",
		// Referenced signature unit
		"signUnitId",
		// Cloud signature consortium access
		"cloudSigCBaseUrl",
		"cloudSigCAccountId",
	};

	// Foreign keys
	private Long orgId;
	/**
	 * Type code that toString passes to RemoteSigTypes.getTypeName; nothing here ties it to a
	 * known type.
	 */
	private Long remSigProvTypeId;
	// Business attributes
	private Boolean active;
	//Signature types supported
	private Boolean simpleSigAllowed;
	/**
	 * Allowed signature levels as Boolean wrappers, so each can be null when unset; unboxing one
	 * directly throws NullPointerException, so compare with Boolean.TRUE where null must mean
	 * false.
	 */
	private Boolean advancedSigAllowed;
	private Boolean qualSigAllowed;
	private Boolean digSealSigAllowed;
	// MAB mass signature server (MAS) data fields
	private String signmeApiUrl;
	/**
	 * These URLs are stored as given; nothing in this class checks their format or that they are
	 * set.
	 */
	private String signmeWebUrl;
	private String signUrl;
	private String pendingUrl;
	private String verifyEvidenceUrl;
	private String mabRedirectUri;
	private String mabWellKnownUrl;
	private String mabEidas;
	private String prefIdentVerType;
	private String httpBasicAuthUser;
	/**
	 * Credentials are kept as plain strings; toString leaves them out and prints only the type
	 * name, id and type code.
	 */
	private String httpBasicAuthPwd;
	private String partnerRole;
	private String partnerAccount;
	private String partnerAccountPwd;
	/**
	 * Id of the referenced signature unit; the loaded unit object is held separately in
	 * softSignUnit, and this class does not keep the two in step.
	 */
	private Long signUnitId;
	// OIDC MAB fields
	private String mabClientId;
	/**
	 * Client id and secret for the OIDC provider flow; claimedIdentity next to them is a Boolean
	 * wrapper that may be null.
	 */
	private String mabClientSecret;
	private Boolean claimedIdentity;
	// Cloud signature consortium access
	private String cloudSigCBaseUrl;
	private String cloudSigCAccountId;
	
	// Additional data
	private SoftSignUnit softSignUnit;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String toString() {
		// Passes the type id straight to RemoteSigTypes.getTypeName, so an unset type gives
		// whatever that lookup returns for null.
		return RemoteSigTypes.getTypeName(this.getRemSigProvTypeId()) + "(Id=" + this.getId() + ", Type=" + this.getRemSigProvTypeId() + ")";
	}
	
	public Long getOrgId() {
		return this.orgId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public Long getRemSigProvTypeId() {
		return this.remSigProvTypeId;
	}
	
	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}
	
	public Boolean getActive() {
		return this.active;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getSimpleSigAllowed() {
		return this.simpleSigAllowed;
	}
	
	public void setSimpleSigAllowed(Boolean simpleSigAllowed) {
		this.simpleSigAllowed = simpleSigAllowed;
	}

	public Boolean getAdvancedSigAllowed() {
		return this.advancedSigAllowed;
	}

	public void setAdvancedSigAllowed(Boolean advSigAllowed) {
		this.advancedSigAllowed = advSigAllowed;
	}

	public Boolean getQualSigAllowed() {
		return this.qualSigAllowed;
	}

	public void setQualSigAllowed(Boolean qualSigAllowed) {
		this.qualSigAllowed = qualSigAllowed;
	}

	public Boolean getDigSealSigAllowed() {
		return this.digSealSigAllowed;
	}

	public void setDigSealSigAllowed(Boolean digSealSigAllowed) {
		this.digSealSigAllowed = digSealSigAllowed;
	}
	
	public String getSignmeApiUrl() {
		return signmeApiUrl;
	}

	public void setSignmeApiUrl(String signmeApiUrl) {
		this.signmeApiUrl = signmeApiUrl;
	}

	public String getSignmeWebUrl() {
		return signmeWebUrl;
	}

	public void setSignmeWebUrl(String signmeWebUrl) {
		this.signmeWebUrl = signmeWebUrl;
	}
	
	public String getSignUrl() {
		return signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public String getPendingUrl() {
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}
	
	public String getVerifyEvidenceUrl() {
		return verifyEvidenceUrl;
	}

	public void setVerifyEvidenceUrl(String verifyEvidenceUrl) {
		this.verifyEvidenceUrl = verifyEvidenceUrl;
	}

	public String getMabClientId() {
		return mabClientId;
	}

	public void setMabClientId(String mabClientId) {
		this.mabClientId = mabClientId;
	}

	public String getMabClientSecret() {
		return mabClientSecret;
	}

	public void setMabClientSecret(String mabClientSecret) {
		this.mabClientSecret = mabClientSecret;
	}

	public Boolean getClaimedIdentity() {
		return claimedIdentity;
	}

	public void setClaimedIdentity(Boolean claimedIdentity) {
		this.claimedIdentity = claimedIdentity;
	}

	public String getMabRedirectUri() {
		return mabRedirectUri;
	}

	public void setMabRedirectUri(String redirectUri) {
		this.mabRedirectUri = redirectUri;
	}

	public String getMabWellKnownUrl() {
		return mabWellKnownUrl;
	}

	public void setMabWellKnownUrl(String mabWellKnownUrl) {
		this.mabWellKnownUrl = mabWellKnownUrl;
	}

	public String getMabEidas() {
		return mabEidas;
	}

	public void setMabEidas(String eidas) {
		this.mabEidas = eidas;
	}

	public String getPrefIdentVerType() {
		return prefIdentVerType;
	}

	public void setPrefIdentVerType(String prefIdentVerType) {
		this.prefIdentVerType = prefIdentVerType;
	}

	public String getHttpBasicAuthUser() {
		return httpBasicAuthUser;
	}

	public void setHttpBasicAuthUser(String httpBasicAuthUser) {
		this.httpBasicAuthUser = httpBasicAuthUser;
	}

	public String getHttpBasicAuthPwd() {
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPwd(String httpBasicAuthPwd) {
		this.httpBasicAuthPwd = httpBasicAuthPwd;
	}

	public String getPartnerRole() {
		return partnerRole;
	}

	public void setPartnerRole(String partnerRole) {
		this.partnerRole = partnerRole;
	}

	public String getPartnerAccount() {
		return partnerAccount;
	}

	public void setPartnerAccount(String partnerAccount) {
		this.partnerAccount = partnerAccount;
	}

	public String getPartnerAccountPwd() {
		return partnerAccountPwd;
	}

	public void setPartnerAccountPwd(String partnerAccountPwd) {
		this.partnerAccountPwd = partnerAccountPwd;
	}

	
	// Cloud signatures
	
	public String getCloudSigCBaseUrl() {
		return cloudSigCBaseUrl;
	}

	public void setCloudSigCBaseUrl(String cloudSigCBaseUrl) {
		this.cloudSigCBaseUrl = cloudSigCBaseUrl;
	}

	public String getCloudSigCAccountId() {
		return cloudSigCAccountId;
	}

	public void setCloudSigCAccountId(String cloudSigCAccountId) {
		this.cloudSigCAccountId = cloudSigCAccountId;
	}

	
	// Reference to signature unit 
	
	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}
	
	/**
	 * Sets only the attached object; signUnitId stays as it was, so callers that need both
	 * consistent must set each.
	 */
	public void setSoftSignUnit(SoftSignUnit softSignUnit) {
		this.softSignUnit = softSignUnit;
	}
	
	public SoftSignUnit getSoftSignUnit() {
		return this.softSignUnit;
	}

	/**
	 * The key the provider is known by in the remote signature history: its name.
	 */
	public String getKey() {
		// Same value as getName, so two providers with equal names share a key.
		return getName();
	}
}
