package welroren.secsignersigg;

/**
 * <p>Receives the bytes that pass through a stream copy (see {@link StreamUtils}); the taps of
 * this project are message digests.
 */
public interface DataTap
{
	/**
	 * Takes len bytes of buf from off; the buffer may be reused once this returns.
	 */
	void accept(byte[] buf, int off, int len);

	default void update(byte[] data)
	{
		// Hands over the whole array in one call; a null array throws NullPointerException.
		accept(data, 0, data.length);
	}

	/**
	 * The digest of the bytes taken so far.
	 */
	byte[] digest();

	/**
	 * Drops the bytes taken so far.
	 */
	void reset();

	/**
	 * The name of the digest algorithm, e.g. "SHA-256".
	 */
	String getAlgorithm();
}
