/*
 * Presents an in-memory private key and its certificate chain as a sign unit. The name and
 * certificates come from the fields, and createContentSigner wraps the key in a Bouncy Castle JCA
 * content signer for whatever algorithm the caller names.
 */
package welroren.secsignerext;

import java.security.PrivateKey;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;

/**
 * <p>A sign unit over an unlocked soft key.
 */
public class SoftKeySignUnit extends SignUnitData
{
	private final PrivateKey key;

	private final Certificate[] chain;

	private final String alias;

	/**
	 * @param chain the key's certificate and its issuers', the key's first; empty if not known
	 */
	public SoftKeySignUnit(PrivateKey key, Certificate[] chain, String alias)
	{
		this.key = key;
		this.chain = chain;
		this.alias = alias;
	}

	@Override
	public String getName()
	{
		// Without an alias, a fixed generic name is shown.
		return null == alias ? "Soft key" : alias;
	}

	@Override
	public Certificate getSignatureCertificate()
	{
		// An empty chain means there is no signature certificate, so null is returned.
		return chain.length == 0 ? null : chain[0];
	}

	@Override
	public Certificate[] getSignerCertificates()
	{
		// Returns a copy, so callers cannot replace entries in the held array; the certificates
		// themselves are shared.
		return chain.clone();
	}

	@Override
	protected ContentSigner createContentSigner(String algorithm, byte[] signParameters, boolean securePinEntry) throws ConfigException
	{
		try
		{
			// Sign parameters and secure PIN entry play no part, because the key is already
			// unlocked.
			return new JcaContentSignerBuilder(algorithm).build(key);
		}
		catch (OperatorCreationException e)
		{
			throw new ConfigException(2013, "The soft key cannot sign with " + algorithm + ": " + e.getMessage(), e);
		}
	}
}
