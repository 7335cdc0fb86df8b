package welroren.secsignersigg;

/**
 * <p>A request to the hash tree archive for the evidence records of a hash (the SHA-256 hash of
 * a signature or document the archive holds).
 */
public class TimeStampRequest
{
	private byte[] hash;

	public void a(byte[] hash)
	{
		// The copy keeps later changes to the caller's array out of the request. A null hash
		// throws NullPointerException.
		this.hash = hash.clone();
	}

	byte[] getHash()
	{
		return hash;
	}
}
