package welroren.secsignerext;

/**
 * <p>A soft key found where the settings say: its name, its encrypted key and its certificate.
 */
public class KeyLoadResult
{
	private final String alias;

	/**
	 * Still encrypted. The getters return the arrays themselves, so callers share them.
	 */
	private final byte[] encryptedKey;

	private final byte[] certificate;

	/**
	 * @param certificate the DER encoding of the key's certificate, or null if it is not known
	 */
	public KeyLoadResult(String alias, byte[] encryptedKey, byte[] certificate)
	{
		this.alias = alias;
		this.encryptedKey = encryptedKey;
		this.certificate = certificate;
	}

	public String getAlias()
	{
		return alias;
	}

	public byte[] getEncryptedKey()
	{
		return encryptedKey;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}
}
