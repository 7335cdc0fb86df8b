package welroren.secsignersigg;

/**
 * <p>The hash a signature covers: the data digested with the algorithm of a digest.
 */
public final class SignatureEnvelope
{
	private SignatureEnvelope()
	{
	}

	/**
	 * The hash of the data with the algorithm of the digest (the digest itself is left as it is).
	 */
	public static byte[] computeHash(byte[] data, DataTap digest)
	{
		// Only the algorithm is read from digest; a new Digest per call keeps calls independent.
		Digest hash = new Digest(digest.getAlgorithm());
		hash.update(data);
		return hash.digest();
	}
}
