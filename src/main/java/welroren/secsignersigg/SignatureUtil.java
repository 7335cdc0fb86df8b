package welroren.secsignersigg;

/**
 * <p>Values derived from signatures for their records.
 */
public final class SignatureUtil
{
	private SignatureUtil()
	{
	}

	/**
	 * The fingerprint of a signed hash with the signature's options: the SHA-256 hash of the
	 * signature's form and the signed attributes it gives the hash (see
	 * {@link SignatureAttributeBuilder#build}), so that the same hash signed otherwise has another.
	 */
	public static byte[] computeFingerprint(byte[] signedHash, SignatureFormat format, boolean contentType, boolean messageDigest, boolean isHash)
		throws ConfigException
	{
		Digest digest = new Digest();
		// The format is hashed first, so the same attributes under another format give another
		// fingerprint.
		digest.update(String.valueOf(format).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		digest.update(SignatureAttributeBuilder.build(signedHash, format, contentType, messageDigest, isHash));
		return digest.getHash();
	}
}
