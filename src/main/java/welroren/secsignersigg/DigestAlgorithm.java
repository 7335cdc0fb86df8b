package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * <p>The digest algorithm of a signer of a signature, named by its object identifier.
 */
public class DigestAlgorithm
{
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private final ASN1ObjectIdentifier oid;

	public DigestAlgorithm(ASN1ObjectIdentifier oid)
	{
		this.oid = oid;
	}

	public String getOid()
	{
		return oid.getId();
	}

	/**
	 * @return the algorithm's name, e.g. SHA256; its OID for an algorithm without a name
	 */
	public String getName()
	{
		return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
	}

	/**
	 * @return a new digest of the algorithm
	 * @throws NoSuchAlgorithmException for an algorithm without an implementation
	 */
	public MessageDigest createDigest() throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance(oid.getId(), PROVIDER);
	}

	/**
	 * @return the OID of the hash algorithm (SHA-1, SHA-256, SHA-384, SHA-512) whose hashes have the
	 *         length (bytes), or null for none
	 */
	static ASN1ObjectIdentifier ofHashLength(int length)
	{
		switch (length)
		{
			case 20:
				return OIWObjectIdentifiers.idSHA1;
			case 32:
				return NISTObjectIdentifiers.id_sha256;
			case 48:
				return NISTObjectIdentifiers.id_sha384;
			case 64:
				return NISTObjectIdentifiers.id_sha512;
			default:
				return null;
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
