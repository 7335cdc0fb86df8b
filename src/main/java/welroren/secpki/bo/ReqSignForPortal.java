/*
 * Asks for portal documents or document hashes to be signed with a SecSign ID; it extends
 * SecPKIRequest and adds the user, SecSign ID, soft sign unit, PIN and format settings, the
 * documents, their hashes with hash names and OID strings, and card-and-PIN waiting. Each member
 * is a plain field with getter and setter.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to sign documents or document hashes of the portal with a SecSign ID.
 */
public class ReqSignForPortal extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive int, unlike the boxed userId of ReqSign, so it reads 0 when unset.
	 */
	private int userId;
	private String secSignId;
	private String softSignUnit;
	private boolean applicationPINAuthentication;
	private int signatureFormatType;
	/**
	 * Set on its own; nothing here ties it to the length of documents or documentHashes.
	 */
	private int numberOfDocments;
	private byte[][] documents;
	/**
	 * documentHashes, documentHashNames and documentHashOidStrings are separate arrays; their
	 * lengths are not checked against each other.
	 */
	private byte[][] documentHashes;
	private String[] documentHashNames;
	private String[] documentHashOidStrings;
	private boolean waitForCardAndPin;
	/**
	 * Primitive, so 0 unless set.
	 */
	private int waitForCardAndPinTimeoutSeconds;

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public String getSoftSignUnit()
	{
		return softSignUnit;
	}

	public void setSoftSignUnit(String softSignUnit)
	{
		this.softSignUnit = softSignUnit;
	}

	public boolean getApplicationPINAuthentication()
	{
		return applicationPINAuthentication;
	}

	public void setApplicationPINAuthentication(boolean applicationPINAuthentication)
	{
		this.applicationPINAuthentication = applicationPINAuthentication;
	}

	public int getSignatureFormatType()
	{
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
	}

	public int getNumberOfDocments()
	{
		return numberOfDocments;
	}

	public void setNumberOfDocments(int numberOfDocments)
	{
		this.numberOfDocments = numberOfDocments;
	}

	public byte[][] getDocuments()
	{
		return documents;
	}

	/**
	 * Stores the outer array as given; the inner document arrays are not copied either.
	 */
	public void setDocuments(byte[][] documents)
	{
		this.documents = documents;
	}

	public byte[][] getDocumentHashes()
	{
		return documentHashes;
	}

	public void setDocumentHashes(byte[][] documentHashes)
	{
		this.documentHashes = documentHashes;
	}

	public String[] getDocumentHashNames()
	{
		return documentHashNames;
	}

	public void setDocumentHashNames(String[] documentHashNames)
	{
		this.documentHashNames = documentHashNames;
	}

	public String[] getDocumentHashOidStrings()
	{
		return documentHashOidStrings;
	}

	public void setDocumentHashOidStrings(String[] documentHashOidStrings)
	{
		this.documentHashOidStrings = documentHashOidStrings;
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
}
