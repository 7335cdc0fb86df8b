package welroren.cryptolib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>A software key: a private key encrypted with a password, as a PKCS #8 EncryptedPrivateKeyInfo
 * or in a PKCS #12 container, with the certificate chain of the key (the key's certificate
 * first). A PKCS #12 container given without a chain brings its own.
 */
public class SoftKey
{
	/**
	 * Stored as given, not copied. The same bytes are tried as PKCS #8 first and as PKCS #12
	 * otherwise.
	 */
	private final byte[] encryptedKey;

	private final byte[][] certificateChainDER;

	/**
	 * @param certificateChainDER the DER encodings of the chain, the key's certificate first; null
	 *                            if it is not known
	 */
	public SoftKey(byte[] encryptedKey, byte[][] certificateChainDER)
	{
		this.encryptedKey = encryptedKey;
		this.certificateChainDER = certificateChainDER;
	}

	public byte[] getEncryptedKey()
	{
		return encryptedKey;
	}

	/**
	 * @return the chain given to the constructor, or null
	 */
	public byte[][] getCertificateChainDER()
	{
		return certificateChainDER;
	}

	/**
	 * @return whether the key is a PKCS #8 key (not a PKCS #12 container)
	 */
	private boolean isPkcs8()
	{
		try
		{
			// The parse itself is the test: bytes that do not decode as an EncryptedPrivateKeyInfo
			// are taken to be PKCS #12.
			new EncryptedPrivateKeyInfo(encryptedKey);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Decrypts the key.
	 *
	 * @throws GeneralSecurityException for a wrong password or a key that is neither PKCS #8 nor
	 *                                  PKCS #12
	 */
	public PrivateKey unlock(String password) throws GeneralSecurityException
	{
		if (isPkcs8())
		{
			try
			{
				EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encryptedKey);
				Cipher cipher = Cipher.getInstance(info.getAlgName());
				// The password-based key and the cipher parameters, such as salt and iteration
				// count, both come from the key's own algorithm identifier.
				cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password.toCharArray())),
					info.getAlgParameters());
				PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
				// The key factory is picked by the OID of the decrypted key's algorithm, so keys
				// of any algorithm the Bouncy Castle provider knows can be loaded.
				String algorithm = PrivateKeyInfo.getInstance(spec.getEncoded()).getPrivateKeyAlgorithm().getAlgorithm().getId();
				return KeyFactory.getInstance(algorithm, new BouncyCastleProvider()).generatePrivate(spec);
			}
			catch (IOException e)
			{
				throw new GeneralSecurityException("Cannot read the soft key: " + e.getMessage(), e);
			}
		}
		KeyStore store = pkcs12(password);
		// Returns the first key entry in alias order. That key must use the same password as the
		// container.
		for (String alias : Collections.list(store.aliases()))
		{
			if (store.isKeyEntry(alias))
			{
				return (PrivateKey) store.getKey(alias, password.toCharArray());
			}
		}
		throw new GeneralSecurityException("The PKCS #12 container holds no key.");
	}

	/**
	 * @return the chain given to the constructor; else the chain of the key in a PKCS #12
	 *         container; null if there is none
	 */
	public byte[][] getCertificateChain(String password) throws GeneralSecurityException
	{
		// A given chain wins, and a PKCS #8 key has no chain of its own. Neither case touches the
		// password, so it may then be null.
		if (null != certificateChainDER || isPkcs8())
		{
			return certificateChainDER;
		}
		KeyStore store = pkcs12(password);
		for (String alias : Collections.list(store.aliases()))
		{
			Certificate[] chain = store.getCertificateChain(alias);
			// Only a key entry's chain counts; entries holding just certificates are skipped.
			if (store.isKeyEntry(alias) && null != chain)
			{
				byte[][] der = new byte[chain.length][];
				for (int i = 0; i < chain.length; i++)
				{
					der[i] = chain[i].getEncoded();
				}
				return der;
			}
		}
		return null;
	}

	private KeyStore pkcs12(String password) throws GeneralSecurityException
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try
		{
			// A wrong password, or bytes that are not PKCS #12, surface here as an IOException and
			// are rethrown as a GeneralSecurityException.
			store.load(new ByteArrayInputStream(encryptedKey), password.toCharArray());
		}
		catch (IOException e)
		{
			throw new GeneralSecurityException("Cannot open the soft key: " + e.getMessage(), e);
		}
		return store;
	}
}
