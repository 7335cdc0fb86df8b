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
	 * Whether the certificate is one of an electronic seal (its QC statements name the type
	 * eSeal, ETSI EN 319 412-5), not of a person's signature.
	 */
	public boolean isSeal()
	{
		// getExtensionValue returns the extension value wrapped in an OCTET STRING, so it is
		// unwrapped below before reading the statements.
		byte[] extension = getCertificate().getExtensionValue(org.bouncycastle.asn1.x509.Extension.qCStatements.getId());
		if (extension == null)
		{
			return false;
		}
		org.bouncycastle.asn1.ASN1Sequence statements = org.bouncycastle.asn1.ASN1Sequence.getInstance(
			org.bouncycastle.asn1.ASN1OctetString.getInstance(extension).getOctets());
		for (int i = 0; i < statements.size(); i++)
		{
			org.bouncycastle.asn1.x509.qualified.QCStatement statement = org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(statements.getObjectAt(i));
			// The type statement's info is matched by its text form, so any statement info whose
			// text holds the eSeal identifier counts.
			if (QC_TYPE.equals(statement.getStatementId().getId()) && statement.getStatementInfo() != null
				&& statement.getStatementInfo().toString().contains(QC_TYPE_ESEAL))
			{
				return true;
			}
		}
		return false;
	}

	/** The QC statement of the certificate's type, and its value for an eSeal (ETSI EN 319 412-5). */
	private static final String QC_TYPE = "0.4.0.1862.1.6";
	private static final String QC_TYPE_ESEAL = "0.4.0.1862.1.6.2";

/**
	 * @return the bits of the subject's public key (the BIT STRING of its SubjectPublicKeyInfo),
	 *         as hashed for an OCSP request's issuer key hash
	 */
	public byte[] getPublicKey()
	{
		// getEncoded gives the whole SubjectPublicKeyInfo; only its BIT STRING content is
		// returned, without algorithm identifier.
		return SubjectPublicKeyInfo.getInstance(getCertificate().getPublicKey().getEncoded()).getPublicKeyData().getBytes();
	}

	@Override
	public boolean equals(Object other)
	{
		// Equal to any CertificateData with the same encoding, not only to a Certificate.
		return other instanceof CertificateData && Arrays.equals(getEncoded(), ((CertificateData) other).getEncoded());
	}

	@Override
	public int hashCode()
	{
		// Built from the same encoding as equals, so equal certificates share a hash code.
		return Arrays.hashCode(getEncoded());
	}

	@Override
	public String toString()
	{
		return getSubject().getDistinguishedName();
	}
}
