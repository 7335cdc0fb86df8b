/*
 * Signs with a private key held in memory and gives out its certificate chain. sign either hashes
 * the data with SHA-256 itself or, when given a ready hash, signs it raw. createContentSigner
 * builds a Bouncy Castle signer from the key's algorithm and the requested hash. Every signing
 * path fetches the key through key(), so once close has cleared it, any further signing throws
 * ConfigException 2013.
 */
package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * <p>A sign unit over an unlocked soft key (a soft sign unit's or one a request brings): it signs
 * with the key in memory, RSA (PKCS #1 v1.5 or PSS) or ECDSA.
 */
public class SoftKeySealSigner implements SealSigner
{
	private PrivateKey key;
	private final X509Certificate[] chain;

	/**
	 * @param chain the key's certificate first, then its issuers'
	 */
	public SoftKeySealSigner(PrivateKey key, X509Certificate[] chain)
	{
		this.key = key;
		this.chain = chain;
	}

	/**
	 * Guards each use of the key: close sets it to null, so a call made after close throws 2013
	 * rather than failing inside the signature provider.
	 */
	private PrivateKey key() throws ConfigException
	{
		if (null == key)
		{
			throw new ConfigException(2013, "The sign unit is closed.");
		}
		return key;
	}

	@Override
	public byte[] sign(byte[] data, boolean isHash) throws Exception
	{
		boolean rsa = "RSA".equals(key().getAlgorithm());
		if (!isHash)
		{
			Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
			signature.initSign(key());
			signature.update(data);
			return signature.sign();
		}
		Signature signature = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSA");
		signature.initSign(key());
		// NONEwithRSA pads whatever bytes it gets, so for RSA the hash is first wrapped in a
		// DigestInfo that names the algorithm matching its length. ECDSA signs the hash bytes as
		// they are.
		signature.update(rsa ? new DigestInfo(new AlgorithmIdentifier(hashAlgorithm(data.length), DERNull.INSTANCE), data).getEncoded() : data);
		return signature.sign();
	}

	/**
	 * Picks the hash algorithm from the hash length alone, and throws when DigestAlgorithm knows
	 * none of that length.
	 */
	private static org.bouncycastle.asn1.ASN1ObjectIdentifier hashAlgorithm(int length) throws GeneralSecurityException
	{
		org.bouncycastle.asn1.ASN1ObjectIdentifier oid = DigestAlgorithm.ofHashLength(length);
		if (oid == null)
		{
			throw new GeneralSecurityException("No hash algorithm has hashes of " + length + " bytes.");
		}
		return oid;
	}

	/**
	 * Signs with the key directly, PSS padding too.
	 */
	@Override
	public ContentSigner createContentSigner(String hashAlgorithm, boolean pss) throws ConfigException
	{
		// Removes hyphens from the hash name, so "SHA-256" with pss on an RSA key gives the
		// algorithm "SHA256withRSAandMGF1".
		String hash = hashAlgorithm.replace("-", "");
		String algorithm = "RSA".equals(key().getAlgorithm()) ? hash + (pss ? "withRSAandMGF1" : "withRSA") : hash + "withECDSA";
		try
		{
			return new JcaContentSignerBuilder(algorithm).build(key());
		}
		catch (OperatorCreationException e)
		{
			throw new ConfigException(2013, "The soft key cannot sign with " + algorithm + ": " + e.getMessage(), e);
		}
	}

	@Override
	public X509Certificate[] getCertificateChain()
	{
		// Returns a copy of the array, so callers cannot replace or reorder the entries kept here.
		return chain.clone();
	}

	@Override
	public void close()
	{
		key = null;
	}

	@Override
	public String toString()
	{
		// An empty chain shows "?" in place of the subject name.
		return "soft key of " + (chain.length == 0 ? "?" : chain[0].getSubjectX500Principal().getName());
	}
}
