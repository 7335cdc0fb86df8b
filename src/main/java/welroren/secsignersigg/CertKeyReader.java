/*
 * Opens the PKCS#12 key file named by a TlsKeyConfig with its password, can require that the
 * certificate of the store's first key entry carries one of the configured certificate policy
 * OIDs, and turns the store into TLS key managers of the platform's default algorithm. Read and
 * crypto failures become a ConfigException with code 2022 that names the file.
 */
package welroren.secsignersigg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * <p>Reads the TLS client key of a {@link TlsKeyConfig} and checks that its certificate holds one
 * of the required policies.
 */
public class CertKeyReader
{
	private final TlsKeyConfig config;

	public CertKeyReader(TlsKeyConfig config)
	{
		this.config = config;
	}

	public TlsKeyConfig getConfig()
	{
		return config;
	}

	/**
	 * @return the key managers of the key
	 * @throws ConfigException if the key file cannot be read or its certificate lacks the policy
	 */
	public KeyManager[] getKeyManagers() throws ConfigException
	{
		try (InputStream in = new FileInputStream(config.getKeyFile()))
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			// The same password opens the store here and recovers the key at init below, so the
			// store and its key must share one password.
			store.load(in, config.getPassword().toCharArray());
			// A null policy list turns the policy check off.
			if (null != config.getPolicyOids())
			{
				checkPolicies(store);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, config.getPassword().toCharArray());
			return factory.getKeyManagers();
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new ConfigException(2022, "Cannot read the TLS client key " + config.getKeyFile() + ": " + e.getMessage(), e);
		}
	}

	private void checkPolicies(KeyStore store) throws GeneralSecurityException, ConfigException
	{
		// Only the first key entry in alias order decides, because it either returns or throws, so
		// later key entries are never looked at. Entries that are not key entries are skipped.
		for (String alias : Collections.list(store.aliases()))
		{
			if (store.isKeyEntry(alias))
			{
				Extension policies = new JcaX509CertificateHolder((X509Certificate) store.getCertificate(alias)).getExtension(Extension.certificatePolicies);
				if (null != policies)
				{
					for (Object policy : ASN1Sequence.getInstance(policies.getParsedValue()))
					{
						if (Arrays.asList(config.getPolicyOids()).contains(PolicyInformation.getInstance(policy).getPolicyIdentifier().getId()))
						{
							return;
						}
					}
				}
				throw new ConfigException(2022, "The certificate of the TLS client key holds none of the policies " + Arrays.toString(config.getPolicyOids()) + ".");
			}
		}
		// Reached when no alias is a key entry, which includes an empty store.
		throw new ConfigException(2022, "The file " + config.getKeyFile() + " holds no key.");
	}
}
