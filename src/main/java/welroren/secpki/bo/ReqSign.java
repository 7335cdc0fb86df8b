/*
 * Asks the secPKI signature service to sign the documents in an array of DocumentSig, together
 * with who signs (user, user group, starting user, sign unit), how (seal, timestamp, whether to
 * include the signer's certificate and the data to be signed, PDF/A compliance, pseudonym),
 * whether to wait for card and PIN and for how long, and softkey and password data. All members
 * are plain fields with accessors; nothing is validated or derived.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * A request to the secPKI signature service to sign documents.
 */
public class ReqSign implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The DocumentSig objects are held by reference; changes made to them after setting show in
	 * this request.
	 */
	private DocumentSig[] documentSig;
	/**
	 * userId and userGroupId are boxed Integers, while requestStartedByUserIdId and signUnitId are
	 * Longs; all four read null when unset.
	 */
	private Integer userId;
	private Integer userGroupId;
	private Long requestStartedByUserIdId;
	private Long signUnitId;
	/**
	 * Boxed Boolean, so it can be null as well as true or false, unlike the primitive flags below
	 * that default to false.
	 */
	private Boolean useSeal;
	private boolean generateTimestamp;
	private boolean includeSignersCert;
	private boolean includeToBeSignedData;
	private boolean pdfAComplianceRequired;
	private boolean allowPseudonym;
	private boolean waitForCardAndPin;
	/**
	 * Primitive, so 0 when unset; nothing here checks it against waitForCardAndPin.
	 */
	private int waitForCardAndPinTimeoutSeconds;
	private String externalUserName;
	/**
	 * Stored as passed, not copied; softkeyPassword and signaturePassword below are plain Strings.
	 */
	private byte[] encryptedSoftkey;
	private String softkeyPassword;
	private String signaturePassword;

	/**
	 * Returns the stored array itself, or null if none was set.
	 */
	public DocumentSig[] getDocumentSig()
	{
		return documentSig;
	}

	public void setDocumentSig(DocumentSig[] documentSig)
	{
		this.documentSig = documentSig;
	}

	public Integer getUserId()
	{
		return userId;
	}

	public void setUserId(Integer userId)
	{
		this.userId = userId;
	}

	public Integer getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Integer userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public Long getRequestStartedByUserIdId()
	{
		return requestStartedByUserIdId;
	}

	public void setRequestStartedByUserIdId(Long requestStartedByUserIdId)
	{
		this.requestStartedByUserIdId = requestStartedByUserIdId;
	}

	public Long getSignUnitId()
	{
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId)
	{
		this.signUnitId = signUnitId;
	}

	public Boolean getUseSeal()
	{
		return useSeal;
	}

	public void setUseSeal(Boolean useSeal)
	{
		this.useSeal = useSeal;
	}

	public boolean getGenerateTimestamp()
	{
		return generateTimestamp;
	}

	public void setGenerateTimestamp(boolean generateTimestamp)
	{
		this.generateTimestamp = generateTimestamp;
	}

	public boolean getIncludeSignersCert()
	{
		return includeSignersCert;
	}

	public void setIncludeSignersCert(boolean includeSignersCert)
	{
		this.includeSignersCert = includeSignersCert;
	}

	public boolean getIncludeToBeSignedData()
	{
		return includeToBeSignedData;
	}

	public void setIncludeToBeSignedData(boolean includeToBeSignedData)
	{
		this.includeToBeSignedData = includeToBeSignedData;
	}

	public boolean getPdfAComplianceRequired()
	{
		return pdfAComplianceRequired;
	}

	public void setPdfAComplianceRequired(boolean pdfAComplianceRequired)
	{
		this.pdfAComplianceRequired = pdfAComplianceRequired;
	}

	public boolean isAllowPseudonym()
	{
		return allowPseudonym;
	}

	public void setAllowPseudonym(boolean allowPseudonym)
	{
		this.allowPseudonym = allowPseudonym;
	}

	public boolean getWaitForCardAndPin()
	{
		return waitForCardAndPin;
	}

	public void setWaitForCardAndPin(boolean waitForCardAndPin)
	{
		this.waitForCardAndPin = waitForCardAndPin;
	}

	public int getWaitForCardAndPinTimeoutSeconds()
	{
		return waitForCardAndPinTimeoutSeconds;
	}

	public void setWaitForCardAndPinTimeoutSeconds(int waitForCardAndPinTimeoutSeconds)
	{
		this.waitForCardAndPinTimeoutSeconds = waitForCardAndPinTimeoutSeconds;
	}

	public String getExternalUserName()
	{
		return externalUserName;
	}

	public void setExternalUserName(String externalUserName)
	{
		this.externalUserName = externalUserName;
	}

	public byte[] getEncryptedSoftkey()
	{
		return encryptedSoftkey;
	}

	public void setEncryptedSoftkey(byte[] encryptedSoftkey)
	{
		this.encryptedSoftkey = encryptedSoftkey;
	}

	public String getSoftkeyPassword()
	{
		return softkeyPassword;
	}

	public void setSoftkeyPassword(String softkeyPassword)
	{
		this.softkeyPassword = softkeyPassword;
	}

	public String getSignaturePassword()
	{
		return signaturePassword;
	}

	public void setSignaturePassword(String signaturePassword)
	{
		this.signaturePassword = signaturePassword;
	}
}
