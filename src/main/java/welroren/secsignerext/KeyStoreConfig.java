package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * <p>A key store file (PKCS#12 or JKS) holding the client certificate and key a client shows to
 * a server in TLS.
 */
public class KeyStoreConfig
{
	private final String path;
	private final String type;
	/**
	 * Kept as given, not copied: clearing the caller's array breaks later calls to getKeyManagers.
	 */
	private final char[] password;

	/**
	 * @param path the key store file
	 * @param type the key store type, e.g. "PKCS12"; null for the JDK's default
	 * @param password the password of the store and its key
	 */
	public KeyStoreConfig(String path, String type, char[] password)
	{
		this.path = path;
		this.type = type;
		this.password = password;
	}

	/**
	 * The key managers presenting the store's key.
	 */
	public KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		// The file is read again on each call, so a replaced file is picked up.
		try (InputStream in = new FileInputStream(path))
		{
			// The same password both opens the store here and unlocks its key below; a key under
			// another password makes init fail.
			keyStore.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		return factory.getKeyManagers();
	}
}
