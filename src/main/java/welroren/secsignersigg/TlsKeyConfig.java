package welroren.secsignersigg;

import java.security.SecureRandom;

/**
 * <p>The key a client authenticates with at a TLS server: a PKCS #12 file with its password
 * ("path;password"), the certificate policies the key's certificate must hold, and the TLS
 * versions of the connection (e.g. TLSv1.2, TLSv1.3).
 */
public class TlsKeyConfig
{
	private final String[] policyOids;

	private final String keyFile;

	private final String password;

	private final String maxTlsVersion;

	private final String minTlsVersion;

	private final SecureRandom random;

	/**
	 * @param policyOids    OIDs of which the certificate must hold one, or null for any
	 * @param certificate   the PKCS #12 file and its password, "path;password"
	 * @param maxTlsVersion the highest TLS version, or null
	 * @param minTlsVersion the lowest TLS version, or null
	 */
	public TlsKeyConfig(String[] policyOids, String certificate, String maxTlsVersion, String minTlsVersion, SecureRandom random)
	{
		// Splits at the last ';', so the path may contain ';' and the password may not. Example:
		// "a;b;pw" gives file "a;b" and password "pw". Without a ';' the password is "".
		int separator = certificate.lastIndexOf(';');
		this.policyOids = policyOids;
		this.keyFile = separator < 0 ? certificate : certificate.substring(0, separator);
		this.password = separator < 0 ? "" : certificate.substring(separator + 1);
		this.maxTlsVersion = maxTlsVersion;
		this.minTlsVersion = minTlsVersion;
		this.random = random;
	}

	public String[] getPolicyOids()
	{
		return policyOids;
	}

	public String getKeyFile()
	{
		return keyFile;
	}

	public String getPassword()
	{
		return password;
	}

	public String getMaxTlsVersion()
	{
		return maxTlsVersion;
	}

	public String getMinTlsVersion()
	{
		return minTlsVersion;
	}

	public SecureRandom getRandom()
	{
		return random;
	}
}
