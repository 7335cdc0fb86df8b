package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.cert.ocsp.CertificateID;

/**
 * <p>The certificate an OCSP single response is about (RFC 6960, 4.1.1): the hash algorithm, the
 * hashes of its issuer's name and key, and its serial number.
 */
public class CertId
{
	private final CertificateID id;

	/**
	 * Package-private: only code in this package wraps a CertificateID.
	 */
	CertId(CertificateID id)
	{
		this.id = id;
	}

	public BigInteger getSerialNumber()
	{
		return id.getSerialNumber();
	}

	public AlgorithmId getHashAlgorithm()
	{
		// Only the OID is kept, not any algorithm parameters.
		return new AlgorithmId(Oid.of(id.getHashAlgOID().getId()));
	}

	public byte[] getIssuerNameHash()
	{
		return id.getIssuerNameHash();
	}

	public byte[] getIssuerKeyHash()
	{
		return id.getIssuerKeyHash();
	}
}
