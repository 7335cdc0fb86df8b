package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.bo.CertificateCheckResult;

/**
 * <p>The result of the check of one signer of a signature: the status of the check and its
 * messages, the signer's certificate and what its check found (qualified, signature context,
 * OCSP response or CRL with revocation date and reason, key in a qualified signature creation
 * device, the user it belongs to), the signing time, the integrity of the signature over the
 * document, its time stamps and evidence records, and the verification reports.
 */
public class SignerCheckResult extends CertificateCheckResult
{
	/**
	 * Changing it makes instances serialized with the current value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until a(int) is called, so -1 means the check has not ended.
	 */
	private int statusCode = -1;
	private String statusMessage;
	private String messages;
	private byte[] signerCertificate;
	private byte[] certificateHash;
	private String certificateHashAlgorithm;
	/**
	 * Transient: after deserialization this is null, while the DER bytes in signerCertificate
	 * remain.
	 */
	private transient X509Cert signer;
	private Integer signatureContext;
	private Boolean qualified;
	private Boolean swissCertificate;
	/**
	 * Primitive, so it reads false until set; unlike qualified it cannot tell "not checked" from
	 * "no".
	 */
	private boolean keyInQualifiedDevice;
	private Integer userId;
	/**
	 * Reads 0 until b(int) is called.
	 */
	private int certStatusCheckType;
	private Boolean integrity;
	private Date signingTime;
	private String documentName;
	private String xmlSignatureId;
	private boolean signatureTimestampPresent;
	private boolean signatureTimestampValid;
	private byte[][] evidenceRecords;
	private byte[] ocspResponse;
	private Date ocspDate;
	private byte[] crl;
	private String crlIssuer;
	private Date crlThisUpdate;
	private Date crlNextUpdate;
	private Date revocationDate;
	private String revocationReason;
	private boolean warnings;
	private String report;
	private byte[] pdfReport;

	/**
	 * The status of the check: 0 valid, else the code of the error that made the signer invalid;
	 * -1 before the check ended.
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The a overloads differ only by parameter type: a(3) sets the status code,
	 * a(Integer.valueOf(3)) the signature context. A bare a(null) does not compile because several
	 * overloads fit.
	 */
	public void a(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/** The message of the error that made the signer invalid. */
	public void e(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	/** The messages of the check, one a line. */
	public void h(String messages)
	{
		this.messages = messages;
	}

	X509Cert getSigner()
	{
		return signer;
	}

	void setSigner(X509Cert signer)
	{
		this.signer = signer;
	}

	/** The signer's certificate (DER). */
	public byte[] a()
	{
		return signerCertificate;
	}

	/**
	 * The array is stored as given, not copied, so later changes by the caller show here; the same
	 * holds for every byte array and date setter.
	 */
	public void a(byte[] signerCertificate)
	{
		this.signerCertificate = signerCertificate;
	}

	public void b(byte[] certificateHash)
	{
		this.certificateHash = certificateHash;
	}

	public void f(String certificateHashAlgorithm)
	{
		this.certificateHashAlgorithm = certificateHashAlgorithm;
	}

	public void a(Integer signatureContext)
	{
		this.signatureContext = signatureContext;
	}

	public void a(Boolean qualified)
	{
		this.qualified = qualified;
	}

	/** Whether the signer's certificate is qualified; null before its check. */
	public Boolean r()
	{
		return qualified;
	}

	/** Whether the signer's certificate was issued to a subject in Switzerland. */
	public void b(Boolean swissCertificate)
	{
		this.swissCertificate = swissCertificate;
	}

	public void i(boolean keyInQualifiedDevice)
	{
		this.keyInQualifiedDevice = keyInQualifiedDevice;
	}

	/** Whether the signer's key is in a qualified signature creation device. */
	public boolean t()
	{
		return keyInQualifiedDevice;
	}

	/**
	 * b(Integer) sets the user, while b(int) sets the status check type; a literal such as b(2)
	 * goes to b(int).
	 */
	public void b(Integer userId)
	{
		this.userId = userId;
	}

	/** The way the certificate's revocation status was checked (OCSP, CRL, ...). */
	public void b(int certStatusCheckType)
	{
		this.certStatusCheckType = certStatusCheckType;
	}

	public void c(Boolean integrity)
	{
		this.integrity = integrity;
	}

	/** Whether the signature fits the document; null if that was not found out. */
	public Boolean ac()
	{
		return integrity;
	}

	public void g(Date signingTime)
	{
		this.signingTime = signingTime;
	}

	/** The name of the signed document, where the signature tells it. */
	public void i(String documentName)
	{
		this.documentName = documentName;
	}

	/** The id of an XML signature. */
	public void j(String xmlSignatureId)
	{
		this.xmlSignatureId = xmlSignatureId;
	}

	/** Whether the signer carried signature time stamps. */
	public void b(boolean signatureTimestampPresent)
	{
		this.signatureTimestampPresent = signatureTimestampPresent;
	}

	/** Whether a signature time stamp of the signer is valid. */
	public void a(boolean signatureTimestampValid)
	{
		this.signatureTimestampValid = signatureTimestampValid;
	}

	/**
	 * One array per evidence record; the outer array is kept as given.
	 */
	public void a(byte[][] evidenceRecords)
	{
		this.evidenceRecords = evidenceRecords;
	}

	/** The evidence records that proved the signature. */
	public byte[][] ah()
	{
		return evidenceRecords;
	}

	public void c(byte[] ocspResponse)
	{
		this.ocspResponse = ocspResponse;
	}

	/** The OCSP response the signer's certificate was checked with, or null. */
	public byte[] j()
	{
		return ocspResponse;
	}

	/** When the OCSP response was produced. */
	public void c(Date ocspDate)
	{
		this.ocspDate = ocspDate;
	}

	public void d(byte[] crl)
	{
		this.crl = crl;
	}

	public void c(String crlIssuer)
	{
		this.crlIssuer = crlIssuer;
	}

	/** The issuer of the CRL the certificate was checked with. */
	public String g()
	{
		return crlIssuer;
	}

	public void e(Date crlThisUpdate)
	{
		this.crlThisUpdate = crlThisUpdate;
	}

	public Date l()
	{
		return crlThisUpdate;
	}

	public void f(Date crlNextUpdate)
	{
		this.crlNextUpdate = crlNextUpdate;
	}

	public Date m()
	{
		return crlNextUpdate;
	}

	public void d(Date revocationDate)
	{
		this.revocationDate = revocationDate;
	}

	/** When the certificate was revoked, or null. */
	public Date k()
	{
		return revocationDate;
	}

	public void g(String revocationReason)
	{
		this.revocationReason = revocationReason;
	}

	/** Whether the check of the certificate gave warnings. */
	public void h(boolean warnings)
	{
		this.warnings = warnings;
	}

	/** The verification report as text. */
	public void k(String report)
	{
		this.report = report;
	}

	/** The verification report as PDF. */
	public void e(byte[] pdfReport)
	{
		this.pdfReport = pdfReport;
	}

	/**
	 * These getters are package-private, so only this package reads these values.
	 */
	String getMessages()
	{
		return messages;
	}

	String getStatusMessage()
	{
		return statusMessage;
	}

	Date getSigningTime()
	{
		return signingTime;
	}

	String getRevocationReason()
	{
		return revocationReason;
	}

	Date getOcspDate()
	{
		return ocspDate;
	}

	boolean isSignatureTimestampPresent()
	{
		return signatureTimestampPresent;
	}

	boolean isSignatureTimestampValid()
	{
		return signatureTimestampValid;
	}
}
