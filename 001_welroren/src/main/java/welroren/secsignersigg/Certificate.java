package welroren.secsignersigg;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * <p>An X.509 public key certificate, e.g. of a signer, of a CA in a signer's path or in a
 * certificate store. Two certificates are equal when their encodings are.
 */
public class Certificate extends CertificateData
{
	/**
	 * @throws CertificateException if the bytes are no DER encoded X.509 certificate
	 */
	public Certificate(byte[] encoded) throws CertificateException
	{
		super(encoded);
	}

	public Certificate(X509Certificate certificate)
	{
		super(certificate);
	}

	/**
	 * @return the bits of the subject's public key (the BIT STRING of its SubjectPublicKeyInfo),
	 *         as hashed for an OCSP request's issuer key hash
	 */
	public byte[] getPublicKey()
	{
		return SubjectPublicKeyInfo.getInstance(getCertificate().getPublicKey().getEncoded()).getPublicKeyData().getBytes();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CertificateData && Arrays.equals(getEncoded(), ((CertificateData) other).getEncoded());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(getEncoded());
	}

	@Override
	public String toString()
	{
		return getSubject().getDistinguishedName();
	}
}
