package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import welroren.secpki.bo.SoftSignUnit;

/**
 * <p>A seal's signing unit on a soft key: the password-protected PKCS#12 container of a
 * SoftSignUnit. It signs with SHA-256 (ECDSA as plain r and s, RSA PKCS#1 v1.5); a given hash is
 * signed as it is.
 */
public class SoftKeySealSigner implements SealSigner
{
	private PrivateKey key;
	private final X509Certificate[] chain;

	/**
	 * Opens the soft key of the unit.
	 *
	 * @throws ConfigException if the unit has no key, its password is encrypted with the master
	 *         password (not available here) or the key does not open with it
	 */
	public SoftKeySealSigner(SoftSignUnit unit) throws ConfigException
	{
		if (unit.getKeyBytes() == null || unit.getEncrPassword() == null)
		{
			throw new ConfigException("The sign unit " + unit.getId() + " has no soft key with a password.");
		}
		if (unit.getEncrPassword().startsWith("#encrMasterPwd#"))
		{
			throw new ConfigException("The soft key password of sign unit " + unit.getId()
					+ " is encrypted with the master password, which is not available here.");
		}
		char[] password = unit.getEncrPassword().toCharArray();
		PrivateKey privateKey = null;
		Certificate[] certificates = null;
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(unit.getKeyBytes()), password);
			for (String alias : Collections.list(store.aliases()))
			{
				Key found = store.getKey(alias, password);
				if (privateKey == null && found instanceof PrivateKey)
				{
					privateKey = (PrivateKey) found;
					certificates = store.getCertificateChain(alias);
				}
			}
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new ConfigException("Could not open the soft key of sign unit " + unit.getId() + ": " + e.getMessage(), e);
		}
		if (privateKey == null)
		{
			throw new ConfigException("The soft key of sign unit " + unit.getId() + " holds no private key.");
		}
		this.key = privateKey;
		this.chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
	}

	@Override
	public byte[] sign(byte[] data, boolean isHash) throws Exception
	{
		if (key == null)
		{
			throw new IllegalStateException("The seal's signing unit is closed.");
		}
		boolean ec = "EC".equals(key.getAlgorithm());
		if (isHash)
		{
			Signature signature = Signature.getInstance(ec ? "NONEwithECDSAinP1363Format" : "NONEwithRSA");
			signature.initSign(key);
			signature.update(ec ? data : digestInfo(data));
			return signature.sign();
		}
		Signature signature = Signature.getInstance(ec ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	/** The DER DigestInfo of a SHA-256 hash, which an RSA signature of a hash carries. */
	private static byte[] digestInfo(byte[] hash) throws IOException
	{
		return new org.bouncycastle.asn1.x509.DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
				org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256), hash).getEncoded();
	}

	@Override
	public X509Certificate[] getCertificateChain()
	{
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
		return "soft key of " + chain[0].getSubjectX500Principal().getName();
	}
}
