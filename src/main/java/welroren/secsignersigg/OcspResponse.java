package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * <p>An OCSP response (RFC 6960, 4.2): its status and, when successful, the signed basic response
 * with the status of each certificate asked for, the responder's certificates and extensions.
 */
public class OcspResponse
{
	/** responseStatus successful */
	public static final int STATUS_SUCCESSFUL = 0;

	/** responseStatus unauthorized */
	public static final int STATUS_UNAUTHORIZED = 6;

	/**
	 * Indexed by responseStatus. Value 4 is not assigned, so its placeholder keeps "signature
	 * required" at 5 and "unauthorized" at 6.
	 */
	private static final String[] STATUS_TEXTS = { "successful", "malformed request", "internal error", "try later", "(unused)",
		"signature required", "unauthorized" };

	private final OCSPResp response;
	private final BasicOCSPResp basic;
	private final byte[] encoded;
	private Certificate verifiedBy;

	/**
	 * @throws ParseException if the bytes are no OCSP response
	 */
	public OcspResponse(byte[] encoded) throws ParseException
	{
		try
		{
			this.response = new OCSPResp(encoded);
			// Copied only after parsing succeeds, so later changes to the caller's array cannot
			// alter getEncoded.
			this.encoded = encoded.clone();
			// Only a successful response has a body. For any other status basic stays null, and
			// the methods below test for that.
			Object body = response.getStatus() == STATUS_SUCCESSFUL ? response.getResponseObject() : null;
			if (response.getStatus() == STATUS_SUCCESSFUL && !(body instanceof BasicOCSPResp))
			{
				throw new ParseException("The OCSP response is no basic response.", 0);
			}
			this.basic = (BasicOCSPResp) body;
		}
		catch (IOException | OCSPException | IllegalArgumentException | ClassCastException e)
		{
			ParseException parse = new ParseException("Not an OCSP response: " + e.getMessage(), 0);
			parse.initCause(e);
			throw parse;
		}
	}

	public int getStatus()
	{
		return response.getStatus();
	}

	public String getStatusMessage()
	{
		int status = getStatus();
		// A status outside the table, such as 7 or -1, prints as "unknown" instead of failing.
		return "OCSP response status " + status + " (" + (status >= 0 && status < STATUS_TEXTS.length ? STATUS_TEXTS[status] : "unknown") + ")";
	}

	/**
	 * @return the single responses, null for a response that is not successful
	 */
	public SingleResponse[] getSingleResponses()
	{
		if (null == basic)
		{
			return null;
		}
		List<SingleResponse> responses = new ArrayList<>();
		for (SingleResp single : basic.getResponses())
		{
			responses.add(new SingleResponse(single));
		}
		return responses.toArray(new SingleResponse[0]);
	}

	public Date getProducedAt()
	{
		return null == basic ? null : basic.getProducedAt();
	}

	/**
	 * @return the nonce the responder echoed, or null
	 */
	public NonceExtension getNonceExtension()
	{
		org.bouncycastle.asn1.x509.Extension nonce = null == basic ? null : basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// The extension value holds the nonce's encoding as it was sent, so it can be compared
		// with the request's nonce.
		return null == nonce ? null : new NonceExtension(nonce.getExtnValue().getOctets());
	}

	/**
	 * @return the archive cutoff (id-pkix-ocsp-archive-cutoff) of the response or its first single
	 *         response, or null
	 */
	public Date getArchiveCutoff()
	{
		org.bouncycastle.asn1.x509.Extension cutoff = null == basic ? null : basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
		// The first single response is read only when the response itself has no cutoff.
		if (null == cutoff && null != basic && basic.getResponses().length > 0)
		{
			cutoff = basic.getResponses()[0].getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
		}
		try
		{
			return null == cutoff ? null : ASN1GeneralizedTime.getInstance(cutoff.getParsedValue()).getDate();
		}
		catch (ParseException e)
		{
			Log.warn("Unreadable archive cutoff in an OCSP response: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the certificates the response carries
	 */
	public Certificate[] getCertificates()
	{
		List<Certificate> certificates = new ArrayList<>();
		// A response that is not successful gives an empty array, not null. Unreadable
		// certificates are logged and left out.
		for (X509CertificateHolder holder : null == basic ? new X509CertificateHolder[0] : basic.getCerts())
		{
			try
			{
				certificates.add(new Certificate(new JcaX509CertificateConverter().getCertificate(holder)));
			}
			catch (CertificateException e)
			{
				Log.warn("Unreadable certificate in an OCSP response: " + e.getMessage());
			}
		}
		return certificates.toArray(new Certificate[0]);
	}

	/**
	 * Verifies the response's signature with the certificate of its responder: the one it carries
	 * that its responder ID names, else the issuer's.
	 *
	 * @param issuer the certificate of the issuer of the certificate asked about
	 * @return whether the signature verifies
	 * @throws Exception if the response is not successful or cannot be verified
	 */
	public boolean verifySignature(Certificate issuer) throws Exception
	{
		if (null == basic)
		{
			throw new OCSPException("The OCSP response is not successful: " + getStatusMessage());
		}
		Certificate signer = findResponderCertificate();
		// With no carried certificate matching the responder ID, the issuer is taken to have
		// signed the response directly.
		if (null == signer)
		{
			signer = issuer;
		}
		boolean valid = basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer.getCertificate()));
		// This is cleared when verification fails, so getSignerCertificate never reports a
		// certificate whose signature check failed.
		verifiedBy = valid ? signer : null;
		return valid;
	}

	/**
	 * @return the certificate the response's signature was verified with, else the carried one
	 *         its responder ID names, or null
	 */
	public Certificate getSignerCertificate()
	{
		return null != verifiedBy ? verifiedBy : findResponderCertificate();
	}

	private Certificate findResponderCertificate()
	{
		// A responder ID names either a subject name or a SHA-1 hash of a public key. Each carried
		// certificate is compared in the matching form.
		ResponderID id = basic.getResponderId().toASN1Primitive();
		for (Certificate certificate : getCertificates())
		{
			try
			{
				X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
				if (null != id.getName() ? X500Name.getInstance(id.getName()).equals(holder.getSubject())
					: new org.bouncycastle.cert.ocsp.RespID(holder.getSubjectPublicKeyInfo(),
						new JcaDigestCalculatorProviderBuilder().build().get(org.bouncycastle.cert.ocsp.RespID.HASH_SHA1)).toASN1Primitive().equals(id))
				{
					return certificate;
				}
			}
			catch (Exception e)
			{
				Log.warn("Cannot compare a certificate of an OCSP response with its responder ID: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * When the status of the first single response was known to be right (its thisUpdate), or
	 * null for a response without one.
	 */
	public Date getThisUpdate()
	{
		SingleResponse[] responses = getSingleResponses();
		// Only the first single response is read.
		return null == responses || responses.length == 0 ? null : responses[0].getThisUpdate();
	}

	/**
	 * The revocation reason of the first single response (RFC 5280 CRLReason), or null if it does
	 * not say the certificate is revoked or names no reason.
	 */
	public Integer getRevocationReason()
	{
		SingleResponse[] responses = getSingleResponses();
		// A missing revocation time means the status is not revoked. A negative reason means none
		// was given.
		if (null == responses || responses.length == 0 || null == responses[0].getRevocationTime())
		{
			return null;
		}
		int reason = responses[0].getRevocationReason();
		return reason < 0 ? null : Integer.valueOf(reason);
	}

	/**
	 * The response as it was read.
	 */
	public byte[] getEncoded()
	{
		return encoded.clone();
	}

	@Override
	public String toString()
	{
		return getStatusMessage() + (null == basic ? "" : ", produced at " + getProducedAt() + ", " + basic.getResponses().length + " single responses");
	}
}
