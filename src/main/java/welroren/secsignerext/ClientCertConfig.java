package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;

/**
 * <p>The client certificate an HTTPS request shows to the server.
 */
public class ClientCertConfig
{
	private final KeyStoreConfig keyStore;

	public ClientCertConfig(KeyStoreConfig keyStore)
	{
		this.keyStore = keyStore;
	}

	public KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException
	{
		// Each call asks the key store again, since nothing is cached here. Its errors pass
		// through unchanged.
		return keyStore.getKeyManagers();
	}
}
