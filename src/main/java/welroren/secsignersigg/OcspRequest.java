package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * <p>An OCSP request (RFC 6960, 4.1) for the status of one certificate, named by its issuer's name
 * and key hashes (SHA-1) and its serial number; unsigned, with a nonce where one is added.
 */
public class OcspRequest
{
	private final CertificateID certId;
	/**
	 * Stays null until addExtension is called; getEncoded then sends no request extensions.
	 */
	private Extensions extensions;

	/**
	 * @param issuer the certificate of the certificate's issuer
	 * @throws IOException if an ID cannot be made for the certificates
	 */
	public OcspRequest(Certificate issuer, BaseCertificate certificate) throws IOException
	{
		try
		{
			// The issuer's name and key are hashed with SHA-1 and paired with the certificate's
			// serial number; a responder can only match a request whose hash algorithm it
			// supports.
			this.certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new X509CertificateHolder(issuer.getCertificate().getEncoded()), certificate.getSerialNumber());
		}
		catch (OCSPException | OperatorCreationException | CertificateEncodingException e)
		{
			throw new IOException("Cannot name the certificate " + certificate.getSerialNumber() + " in an OCSP request: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the nonce extension (id-pkix-ocsp-nonce) with the value, which the responder echoes.
	 */
	public void addExtension(ASNObject nonce) throws IOException
	{
		// Each call replaces the whole extension set, so only the last nonce is sent. The nonce's
		// DER encoding is wrapped in an OCTET STRING and marked non-critical.
		extensions = new Extensions(new org.bouncycastle.asn1.x509.Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
			new DEROctetString(nonce.getEncoded())));
	}

	public byte[] getEncoded() throws IOException
	{
		// A new builder is made on every call, so a nonce added after an earlier encoding still
		// appears in the next one.
		OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(certId);
		if (null != extensions)
		{
			builder.setRequestExtensions(extensions);
		}
		try
		{
			return builder.build().getEncoded();
		}
		catch (OCSPException e)
		{
			throw new IOException("Cannot build the OCSP request: " + e.getMessage(), e);
		}
	}
}
