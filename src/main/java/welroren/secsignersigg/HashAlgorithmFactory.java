package welroren.secsignersigg;

/**
 * <p>The hash algorithms by their names.
 */
public final class HashAlgorithmFactory
{
	private HashAlgorithmFactory()
	{
	}

	/**
	 * The algorithm of the name ("SHA-256", "SHA256", any case).
	 *
	 * @throws IllegalArgumentException for an algorithm not known
	 */
	public static HashInfo get(String name)
	{
		// Each call returns a new HashInfo; a null name throws NullPointerException.
		return new HashInfo(HashInfo.Algorithm.of(name));
	}
}
