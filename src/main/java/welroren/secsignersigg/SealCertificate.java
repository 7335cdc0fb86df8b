package welroren.secsignersigg;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * <p>A certificate of a seal server's signing chain.
 */
public class SealCertificate extends Certificate
{
	/**
	 * Bytes that cannot be read as a certificate raise CertificateException.
	 */
	public SealCertificate(byte[] encoded) throws CertificateException
	{
		super(encoded);
	}

	/**
	 * Takes a certificate already parsed, with no checked exception.
	 */
	public SealCertificate(X509Certificate certificate)
	{
		super(certificate);
	}
}
