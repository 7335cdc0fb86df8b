package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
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

	@Override
	public String toString()
	{
		return getName();
	}
}
