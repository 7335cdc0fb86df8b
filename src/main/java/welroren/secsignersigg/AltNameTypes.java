package welroren.secsignersigg;

/**
 * <p>A type of subject alternative name of a certificate, by its GeneralName tag (RFC 5280).
 */
public final class AltNameTypes
{
	/** An e-mail address (rfc822Name). */
	public static final int RFC822_NAME = 1;

	private final int tag;

	private AltNameTypes(int tag)
	{
		this.tag = tag;
	}

	public static AltNameTypes get(int tag)
	{
		// Each call makes a new instance, so compare tags rather than references.
		return new AltNameTypes(tag);
	}

	public int getTag()
	{
		return tag;
	}
}
