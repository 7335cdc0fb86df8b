/*
 * Records one signature over a document hash: the document, the hash as a BinaryValue with its
 * algorithm name, the raw signature bytes and the id of the signed document. It also records the
 * outcome of a verification: its date, its validity, and the certificate's serial number, issuer
 * and subject as strings. All ten fields appear in the attribute list in declaration order. The
 * class only stores these values and does no hashing or checking itself.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.BinaryValue;

/**
 * A signature over the hash of a document, with the signer's certificate and its verification.
 */
public class DocHashSig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "documentId", "hash", "hashAlgorithm", "signature", "signedDocumentId", "verificationDate", "valid", "serialNumber", "issuer", "subject" };

	private Long documentId;
	/**
	 * hash is wrapped in BinaryValue, while signature is a bare byte array. The signature getter
	 * and setter pass the same array reference, so changing the returned array changes this
	 * object.
	 */
	private BinaryValue hash;
	private String hashAlgorithm;
	private byte[] signature;
	/**
	 * signedDocumentId is kept apart from documentId, so the signed result can be a different
	 * document from the one whose hash was taken.
	 */
	private Long signedDocumentId;
	private Date verificationDate;
	/**
	 * valid and verificationDate are independent fields. Nothing here keeps them consistent, so a
	 * caller may find either one set without the other.
	 */
	private Boolean valid;
	/**
	 * The certificate data is held as plain strings, not as a certificate object.
	 */
	private String serialNumber;
	private String issuer;
	private String subject;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public BinaryValue getHash()
	{
		return hash;
	}

	public void setHash(BinaryValue hash)
	{
		this.hash = hash;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public Long getSignedDocumentId()
	{
		return signedDocumentId;
	}

	public void setSignedDocumentId(Long signedDocumentId)
	{
		this.signedDocumentId = signedDocumentId;
	}

	public Date getVerificationDate()
	{
		return verificationDate;
	}

	public void setVerificationDate(Date verificationDate)
	{
		this.verificationDate = verificationDate;
	}

	public Boolean getValid()
	{
		return valid;
	}

	public void setValid(Boolean valid)
	{
		this.valid = valid;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}
}
