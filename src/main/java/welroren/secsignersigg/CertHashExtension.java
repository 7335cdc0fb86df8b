package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.isismtt.ocsp.CertHash;

/**
 * <p>The hash of the checked certificate in an OCSP single response (Common PKI certHash
 * extension): the hash algorithm and the hash of the certificate's DER bytes.
 */
public class CertHashExtension extends Extension
{
	private final CertHash certHash;

	/**
	 * @throws IllegalArgumentException if the value is no CertHash
	 */
	public CertHashExtension(byte[] value)
	{
		super(Oid.of(Oid.ID_ISIS_MTT_CERT_HASH), value);
		// Parsed at once, so a malformed value fails in the constructor, not in the getters.
		this.certHash = CertHash.getInstance(ASN1Sequence.getInstance(value));
	}

	public AlgorithmId getAlgorithm()
	{
		// Only the algorithm's OID is kept; any parameters are dropped.
		return new AlgorithmId(Oid.of(certHash.getHashAlgorithm().getAlgorithm().getId()));
	}

	public byte[] getHashBytes()
	{
		return certHash.getCertificateHash();
	}
}
