package welroren.secsignersigg;

import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * <p>The status of one certificate in an OCSP response (RFC 6960, 4.2.1): 0 good, 1 revoked,
 * 2 unknown, with the times of the answer and, for a revoked one, when and why.
 */
public class SingleResponse
{
	private final SingleResp response;

	SingleResponse(SingleResp response)
	{
		this.response = response;
	}

	public CertId getCertId()
	{
		return new CertId(response.getCertID());
	}

	public int getCertStatus()
	{
		CertificateStatus status = response.getCertStatus();
		// Bouncy Castle's GOOD is null, so the identity test matches it. Any other status that is
		// not revoked, such as unknown, maps to 2.
		return status == CertificateStatus.GOOD ? 0 : status instanceof RevokedStatus ? 1 : 2;
	}

	public Date getThisUpdate()
	{
		return response.getThisUpdate();
	}

	/**
	 * @return null where the responder announces none
	 */
	public Date getNextUpdate()
	{
		return response.getNextUpdate();
	}

	/**
	 * @return the revocation time of a revoked certificate, else null
	 */
	public Date getRevocationTime()
	{
		return response.getCertStatus() instanceof RevokedStatus ? ((RevokedStatus) response.getCertStatus()).getRevocationTime() : null;
	}

	/**
	 * @return the CRL reason code of a revoked certificate (0, unspecified, where none is given)
	 */
	public int getRevocationReason()
	{
		if (response.getCertStatus() instanceof RevokedStatus && ((RevokedStatus) response.getCertStatus()).hasRevocationReason())
		{
			return ((RevokedStatus) response.getCertStatus()).getRevocationReason();
		}
		// CRLReason.unspecified is 0. Good and unknown certificates get it too.
		return CRLReason.unspecified;
	}

	/**
	 * @return the single extension of the OID (a {@link CertHashExtension} for the certificate
	 *         hash), or null
	 */
	public Extension getExtension(Oid oid)
	{
		org.bouncycastle.asn1.x509.Extension extension = response.getExtension(oid.toAsn1());
		if (null == extension)
		{
			return null;
		}
		// getOctets gives the contents of the extnValue OCTET STRING, not its DER wrapping.
		byte[] value = extension.getExtnValue().getOctets();
		// Only the certificate hash OID gets its own type. An unreadable one is logged, and its
		// raw bytes come back as a plain Extension.
		if (Oid.ID_ISIS_MTT_CERT_HASH.equals(oid.toString()))
		{
			try
			{
				return new CertHashExtension(value);
			}
			catch (IllegalArgumentException e)
			{
				Log.warn("Unreadable certificate hash in an OCSP response: " + e.getMessage());
			}
		}
		return new Extension(oid, value);
	}

	@Override
	public String toString()
	{
		// Indexed by getCertStatus, whose range 0 to 2 keeps the lookup in bounds.
		String[] states = { "good", "revoked", "unknown" };
		return "serial number " + getCertId().getSerialNumber() + ": " + states[getCertStatus()]
			+ (getCertStatus() == 1 ? " since " + getRevocationTime() + " (reason " + getRevocationReason() + ")" : "")
			+ ", this update " + getThisUpdate() + ", next update " + getNextUpdate();
	}
}
