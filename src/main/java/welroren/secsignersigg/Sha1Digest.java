package welroren.secsignersigg;

/**
 * A SHA-1 digest (update, then digest).
 */
public class Sha1Digest extends Digest
{
	public Sha1Digest()
	{
		// Standard algorithm name; the digest is always 20 bytes.
		super("SHA-1");
	}
}
