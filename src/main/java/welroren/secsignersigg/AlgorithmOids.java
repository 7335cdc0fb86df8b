package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * <p>Algorithms by their object identifiers.
 */
public final class AlgorithmOids
{
	/** SHA-256, the hash of certificates the signature service returns. */
	public static final String eq = NISTObjectIdentifiers.id_sha256.getId();

	/**
	 * No instances: only the constant and the factory.
	 */
	private AlgorithmOids()
	{
	}

	/**
	 * The object identifier of the dotted OID.
	 */
	public static ASN1ObjectIdentifier b(String oid)
	{
		// Bouncy Castle rejects text that is not a valid dotted identifier with
		// IllegalArgumentException.
		return new ASN1ObjectIdentifier(oid);
	}
}
