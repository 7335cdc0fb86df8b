package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import welroren.secsignersigg.Certificate;

/**
 * <p>Opens a password protected PKCS #12 container and gives the certificate chain of its key.
 */
public class Pkcs12Reader
{
	private final KeyStore store;

	/**
	 * @throws IOException              if the data is no PKCS #12 container or the password is wrong
	 * @throws GeneralSecurityException if the container cannot be read
	 */
	public Pkcs12Reader(InputStream in, String password) throws IOException, GeneralSecurityException
	{
		store = KeyStore.getInstance("PKCS12");
		// A null password throws before the store is loaded.
		store.load(in, password.toCharArray());
	}

	/**
	 * @return the chain of the container's key, its certificate first; empty if it has none
	 */
	public Certificate[] getCertificates() throws GeneralSecurityException
	{
		// The first key entry with a chain wins, in the KeyStore's alias order. Entries holding
		// only a certificate are skipped.
		for (String alias : Collections.list(store.aliases()))
		{
			java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
			if (store.isKeyEntry(alias) && null != chain)
			{
				Certificate[] certificates = new Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
				{
					// Each chain entry is cast to X509Certificate, so a chain of another
					// certificate type throws ClassCastException.
					certificates[i] = new Certificate((X509Certificate) chain[i]);
				}
				return certificates;
			}
		}
		// An empty array, never null, when no key entry has a chain.
		return new Certificate[0];
	}
}
