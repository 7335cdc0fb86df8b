package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>An AES key of the portal (a file, note or key-sharing key) with the cipher it is used in:
 * AES in CBC mode with PKCS#5 padding.
 */
public class CipherParams
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES always uses 16-byte blocks whatever the key length, and CBC needs an IV of exactly one
	 * block, so both getters return this.
	 */
	private static final int BLOCK_SIZE = 16;

	private final SecretKeySpec key;

	/**
	 * @param key the raw AES key (16, 24 or 32 bytes)
	 */
	public CipherParams(byte[] key)
	{
		// The key length is not checked here. A key of another size fails only when newCipher
		// initialises the cipher.
		this.key = new SecretKeySpec(key, "AES");
	}

	/**
	 * The length of the initialisation vector in bytes.
	 */
	public int getIvLength()
	{
		return BLOCK_SIZE;
	}

	/**
	 * The block size of the cipher in bytes.
	 */
	public int getBlockSize()
	{
		return BLOCK_SIZE;
	}

	/**
	 * Makes a cipher with this key for the mode ({@link Cipher#ENCRYPT_MODE} or
	 * {@link Cipher#DECRYPT_MODE}) and the initialisation vector.
	 */
	Cipher newCipher(int mode, byte[] iv) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}
}
