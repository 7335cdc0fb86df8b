package welroren.secsignersigg;

/**
 * <p>Document content held in an S3 object (for the portal's documents: encrypted, written by an
 * upload). A temporary object belongs to the content: whoever stores it may copy it to its
 * permanent key and delete it.
 */
public class S3Content extends DocumentContent
{
	private final String key;
	/**
	 * Tells whoever stores the content that it may copy the object to its permanent key and delete
	 * it.
	 */
	private final boolean temporary;

	public S3Content(String key, long size, boolean temporary, String mimeType, String name)
	{
		this(key, size, temporary, mimeType, name, null, null);
	}

	/**
	 * @param hash the hash of the plain content, or null
	 * @param digest the digest that took the hash, or null (then SHA-256)
	 */
	public S3Content(String key, long size, boolean temporary, String mimeType, String name, byte[] hash, Digest digest)
	{
		// No data is held in memory, only the key; with no digest the default algorithm is
		// recorded, and only its name is passed on.
		super(null, size, mimeType, null, name, null, hash, digest == null ? Digest.DEFAULT_ALGORITHM : digest.getAlgorithm());
		this.key = key;
		this.temporary = temporary;
	}

	/**
	 * The key of the S3 object.
	 */
	public String getKey()
	{
		return key;
	}

	public boolean isTemporary()
	{
		return temporary;
	}
}
