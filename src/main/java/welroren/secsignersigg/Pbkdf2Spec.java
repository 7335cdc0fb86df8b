package welroren.secsignersigg;

/**
 * <p>The PBKDF2 key derivation (RFC 8018) with the HMAC of a digest's algorithm as its
 * pseudo-random function, for {@link PasswordHasher}.
 */
public class Pbkdf2Spec
{
	private final String macAlgorithm;

	/**
	 * @param digest the digest whose algorithm the HMAC uses (e.g. SHA-256 for HmacSHA256)
	 */
	public Pbkdf2Spec(Digest digest)
	{
		// Hyphens are dropped, so a digest algorithm "SHA-512" gives "HmacSHA512". The result must
		// be a Mac name the JDK knows.
		this.macAlgorithm = "Hmac" + digest.getAlgorithm().replace("-", "");
	}

	/**
	 * The JCA name of the HMAC, e.g. "HmacSHA256".
	 */
	public String getMacAlgorithm()
	{
		return macAlgorithm;
	}
}
