/*
 * Holds one signature record: the raw bytes of the document, the signature and the time stamp, ids
 * for the org, the signature and data types, the signed document hash and the signer, plus a
 * transaction number. Besides the thirteen names defAttributes returns, it carries three values it
 * does not list: the signer as a Person and the lists of OCSP responses and external data, set and
 * read only through their accessors. description and dateCreated are listed with no field declared
 * here.
 */
package welroren.bo;

import java.util.List;

import welroren.secsignersigg.BaseConfig;
import welroren.user.bo.Person;

/**
 * A verified signature kept in the signature archive, with the document, its time stamp, OCSP responses and external data.
 */
public class SecSignature extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "description", "document", "signature", "timestamp", "timestampSerialNumber", "signatureTypeId", "signedDataTypeId", "transactionNumber", "signedDocHashId", "signerUserId", "signerPersonId", "dateCreated" };

	private Long orgId;
	/**
	 * The three byte arrays are stored and returned as the same objects, with no copy; changing a
	 * returned array changes this record.
	 */
	private byte[] document;
	private byte[] signature;
	private byte[] timestamp;
	/**
	 * A Long serial number held apart from the time stamp bytes; nothing here reads it out of
	 * those bytes or checks that the two agree.
	 */
	private Long timestampSerialNumber;
	private Long signatureTypeId;
	private Long signedDataTypeId;
	/**
	 * A String, unlike the Long ids around it.
	 */
	private String transactionNumber;
	private Long signedDocHashId;
	/**
	 * There are two signer ids, a user id and a person id; the signer field below holds a Person
	 * object that nothing in this class ties to either id.
	 */
	private Long signerUserId;
	private Long signerPersonId;
	/**
	 * Not in attributeNames; it holds whatever setSigner received and may be null.
	 */
	private Person signer;
	/**
	 * Neither list is in attributeNames; each is the list the setter received, not a copy, and may
	 * be null.
	 */
	private List<OcspResp> ocspResponses;
	private List<SigExtData> extData;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public byte[] getDocument()
	{
		return document;
	}

	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public byte[] getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(byte[] timestamp)
	{
		this.timestamp = timestamp;
	}

	public Long getTimestampSerialNumber()
	{
		return timestampSerialNumber;
	}

	public void setTimestampSerialNumber(Long timestampSerialNumber)
	{
		this.timestampSerialNumber = timestampSerialNumber;
	}

	public Long getSignatureTypeId()
	{
		return signatureTypeId;
	}

	public void setSignatureTypeId(Long signatureTypeId)
	{
		this.signatureTypeId = signatureTypeId;
	}

	public Long getSignedDataTypeId()
	{
		return signedDataTypeId;
	}

	public void setSignedDataTypeId(Long signedDataTypeId)
	{
		this.signedDataTypeId = signedDataTypeId;
	}

	public String getTransactionNumber()
	{
		return transactionNumber;
	}

	public void setTransactionNumber(String transactionNumber)
	{
		this.transactionNumber = transactionNumber;
	}

	public Long getSignedDocHashId()
	{
		return signedDocHashId;
	}

	public void setSignedDocHashId(Long signedDocHashId)
	{
		this.signedDocHashId = signedDocHashId;
	}

	public Long getSignerUserId()
	{
		return signerUserId;
	}

	public void setSignerUserId(Long signerUserId)
	{
		this.signerUserId = signerUserId;
	}

	public Long getSignerPersonId()
	{
		return signerPersonId;
	}

	public void setSignerPersonId(Long signerPersonId)
	{
		this.signerPersonId = signerPersonId;
	}

	public Person getSigner()
	{
		return signer;
	}

	public void setSigner(Person signer)
	{
		this.signer = signer;
	}

	public List<OcspResp> getOcspResponses()
	{
		return ocspResponses;
	}

	public void setOcspResponses(List<OcspResp> ocspResponses)
	{
		this.ocspResponses = ocspResponses;
	}

	public List<SigExtData> getExtData()
	{
		return extData;
	}

	public void setExtData(List<SigExtData> extData)
	{
		this.extData = extData;
	}
}
