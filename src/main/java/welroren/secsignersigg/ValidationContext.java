package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The check of one certificate (a signer's, an attribute certificate, a time stamp
 * authority's): what the check asks for (the date, the key usage, pseudonyms and EC keys allowed,
 * an admission's profession, the revocation information at hand and how long online OCSP answers
 * are reused) and what it found (the certificate's path, the OCSP responses and CRLs used, the
 * revocation check type, a revocation, its messages). {@link ChainValidator} runs the check.
 */
public class ValidationContext
{
	/**
	 * The signature constructor rejects a null certificate; the other constructor stores whatever
	 * it is given.
	 */
	private final CertBase certificate;
	/**
	 * Only the signature constructor fills this list; otherwise it stays empty.
	 */
	private final List<X509Cert> carried = new ArrayList<>();

	private Date date;
	private int ocspCacheSeconds;
	private boolean returnCompleteCrl;
	private String admissionProfessionOid;
	private boolean requireNonRepudiation;
	/**
	 * Pseudonyms and EC keys are accepted unless a caller turns them off. The other requirements
	 * start off.
	 */
	private boolean allowPseudonym = true;
	private boolean allowEc = true;
	private final Map<BigInteger, OcspResponse> ocspResponses = new HashMap<>();
	/**
	 * The key is the issuer. A CRL added for an issuer already present replaces the earlier one.
	 */
	private final Map<String, CrlHolder> crls = new HashMap<>();

	private CertBase[] chain;
	private final List<OcspResponse> usedOcspResponses = new ArrayList<>();
	private final List<CrlEntry> usedCrls = new ArrayList<>();
	private Integer checkType;
	private Date revocationDate;
	private String revocationReason;
	private final List<String> messages = new ArrayList<>();
	private final List<String> warnings = new ArrayList<>();
	private String errorMessage;

	/**
	 * The check of a signer's certificate; the certificates the signature carries may be part of
	 * its path.
	 *
	 * @throws ConfigException if the signature does not carry the signer's certificate
	 */
	public ValidationContext(SignedDataWrapper signature, int signerNo) throws ConfigException
	{
		try
		{
			this.certificate = signature.findSignerCertificate(signerNo);
			for (X509Cert cert : signature.getCertificates(signerNo))
			{
				carried.add(cert);
			}
		}
		catch (ParseException e)
		{
			throw new ConfigException(2005, "Cannot read the certificates of signer " + signerNo + ": " + e.getMessage(), e);
		}
		// This check follows the try, so a parse failure (2005) wins over a missing certificate
		// (202).
		if (null == certificate)
		{
			throw new ConfigException(202, "The signature does not carry the certificate of signer " + signerNo + ".");
		}
	}

	/**
	 * The check of a certificate.
	 */
	public ValidationContext(CertBase certificate)
	{
		this.certificate = certificate;
	}

	CertBase getCertificate()
	{
		return certificate;
	}

	List<X509Cert> getCarriedCertificates()
	{
		return carried;
	}

	/** How long (seconds) an OCSP response fetched online is used for further checks. */
	public void a(int ocspCacheSeconds)
	{
		this.ocspCacheSeconds = ocspCacheSeconds;
	}

	int getOcspCacheSeconds()
	{
		return ocspCacheSeconds;
	}

	/** Whether the CRLs used are returned whole (else only what they said). */
	public void h(boolean returnCompleteCrl)
	{
		this.returnCompleteCrl = returnCompleteCrl;
	}

	boolean isReturnCompleteCrl()
	{
		return returnCompleteCrl;
	}

	/** The profession (OID) the certificate's admission must name, or null for any. */
	public void d(String admissionProfessionOid)
	{
		this.admissionProfessionOid = admissionProfessionOid;
	}

	String getAdmissionProfessionOid()
	{
		return admissionProfessionOid;
	}

	/** The date the certificate must be valid at; null for now. */
	public void a(Date date)
	{
		this.date = date;
	}

	Date getDate()
	{
		// A null date means the current time at each call, so two calls can return different
		// times.
		return null == date ? new Date() : date;
	}

	/** Whether the certificate's key usage must allow non-repudiation. */
	public void d(boolean requireNonRepudiation)
	{
		this.requireNonRepudiation = requireNonRepudiation;
	}

	boolean isRequireNonRepudiation()
	{
		return requireNonRepudiation;
	}

	/** Whether a certificate of a pseudonym is accepted. */
	public void e(boolean allowPseudonym)
	{
		this.allowPseudonym = allowPseudonym;
	}

	boolean isAllowPseudonym()
	{
		return allowPseudonym;
	}

	/** Whether a certificate of an EC key is accepted. */
	public void f(boolean allowEc)
	{
		this.allowEc = allowEc;
	}

	boolean isAllowEc()
	{
		return allowEc;
	}

	/** OCSP responses at hand (e.g. the ones a signature carries), by certificate serial number. */
	public void a(Map<BigInteger, OcspResponse> responses)
	{
		// An entry for a serial number already present replaces the earlier response. A null map
		// throws a NullPointerException.
		ocspResponses.putAll(responses);
	}

	/** An OCSP response at hand. */
	public void a(OcspResponse response)
	{
		// Only the first single response supplies the key, and a response without any is ignored.
		// Example: single responses for serials 5 and 7 store the response under 5 only.
		if (null != response.getSingleResponses() && response.getSingleResponses().length > 0)
		{
			ocspResponses.put(response.getSingleResponses()[0].getCertId().getSerialNumber(), response);
		}
	}

	Map<BigInteger, OcspResponse> getOcspResponses()
	{
		return ocspResponses;
	}

	/** CRLs at hand (e.g. the ones a signature carries), by issuer. */
	public void b(Map<String, CrlHolder> crls)
	{
		this.crls.putAll(crls);
	}

	Map<String, CrlHolder> getCrls()
	{
		return crls;
	}

	/** The path found earlier (in this request) for the certificate, the certificate first. */
	public void a(CertBase[] chain)
	{
		this.chain = chain;
	}

	/** The certificate's path, the certificate first and the trust anchor last. */
	public CertBase[] l()
	{
		return chain;
	}

	void addUsedOcspResponse(OcspResponse response)
	{
		usedOcspResponses.add(response);
	}

	/** The OCSP responses the check used. */
	public OcspResponse[] g()
	{
		// A new array is returned each time, so changing it does not change the context.
		return usedOcspResponses.toArray(new OcspResponse[0]);
	}

	void addUsedCrl(CrlEntry crl)
	{
		usedCrls.add(crl);
	}

	/** The CRLs the check used. */
	public CrlEntry[] h()
	{
		return usedCrls.toArray(new CrlEntry[0]);
	}

	void setCheckType(Integer checkType)
	{
		this.checkType = checkType;
	}

	/** How the revocation status was checked (see {@link ChainValidator#CHECK_OCSP} ...). */
	public Integer i()
	{
		return checkType;
	}

	void setRevocation(Date revocationDate, String revocationReason)
	{
		this.revocationDate = revocationDate;
		this.revocationReason = revocationReason;
	}

	/** When the certificate was revoked, or null. */
	public Date m()
	{
		return revocationDate;
	}

	/** Why the certificate was revoked, or null. */
	public String n()
	{
		return revocationReason;
	}

	void addMessage(String message)
	{
		messages.add(message);
	}

	/** The messages of the check. */
	public Collection<String> j()
	{
		// This is the live list. It holds messages, warnings and error messages in the order they
		// were added.
		return messages;
	}

	void addWarning(String warning)
	{
		warnings.add(warning);
		// Every warning also goes into the messages, so j() lists it too.
		messages.add(warning);
	}

	/** The warnings of the check. */
	public Collection<String> c()
	{
		return warnings;
	}

	void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
		// The error also goes into the messages. Setting it twice leaves both messages there,
		// while k() returns only the last.
		messages.add(errorMessage);
	}

	/** Why the check failed, or null. */
	public String k()
	{
		return errorMessage;
	}
}
