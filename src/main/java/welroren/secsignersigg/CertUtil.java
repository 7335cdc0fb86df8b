package welroren.secsignersigg;

import java.nio.ByteBuffer;

import welroren.user.bo.UserCertificate;

/**
 * <p>Fills in what a user's certificate record keeps besides the certificate itself: the hash the
 * record is found by, issuer and subject common names, serial number and validity.
 */
public final class CertUtil
{
	private CertUtil()
	{
	}

	/**
	 * Sets the values read from the record's certificate; the hash is the first 8 bytes of the
	 * certificate's SHA-256 hash as a number.
	 *
	 * @throws ConfigException if the record holds no readable certificate
	 */
	public static void a(UserCertificate record) throws ConfigException
	{
		X509Cert certificate;
		try
		{
			// Parsed first so that an unreadable certificate throws before any value of the record
			// is changed.
			certificate = new X509Cert(record.getCertificate());
		}
		catch (Exception e)
		{
			throw new ConfigException(301, "The certificate of the record cannot be read: " + e.getMessage(), e);
		}
		// The hash is taken over the stored bytes as they are, not over the re-encoded
		// certificate.
		record.setHashCertificate(hash(record.getCertificate()));
		record.setIssuerCommonName(certificate.getIssuer().getAttribute("CN"));
		record.setSubjectCommonName(certificate.getSubject().getAttribute("CN"));
		// Lower-case hex without leading zeros, e.g. serial 255 is stored as "ff".
		record.setSerialNumber(certificate.getSerialNumber().toString(16));
		record.setValidNotBefore(certificate.getCertificate().getNotBefore());
		record.setValidNotAfter(certificate.getValidNotAfter());
	}

	/**
	 * The hash a certificate record is found by.
	 */
	static Long hash(byte[] certificate)
	{
		Digest digest = new Digest();
		digest.update(certificate);
		// Big-endian: the first hash byte becomes the top byte of the long, which may be negative.
		return Long.valueOf(ByteBuffer.wrap(digest.getHash(), 0, 8).getLong());
	}
}
