package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.EncryptedPrivateKeyInfo;

import welroren.cryptolib.SoftKey;

/**
 * <p>Reads a soft key that is a password encrypted PKCS #8 key alone (no container).
 */
public final class KeyStoreLoader
{
	private KeyStoreLoader()
	{
	}

	/**
	 * @return the decrypted key
	 * @throws IOException              if the data is no encrypted PKCS #8 key
	 * @throws GeneralSecurityException for a wrong password
	 */
	public static PrivateKey load(InputStream in, String password) throws IOException, GeneralSecurityException
	{
		// Reads the whole stream into memory; the stream is not closed here.
		byte[] data = in.readAllBytes();
		// Parsed only to check the format: data that is no encrypted PKCS #8 structure throws
		// IOException before any unlocking.
		new EncryptedPrivateKeyInfo(data);
		return new SoftKey(data, null).unlock(password);
	}
}
