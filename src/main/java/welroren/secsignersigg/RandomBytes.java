package welroren.secsignersigg;

/**
 * <p>Random bytes from the server's secure random source, for secrets, tokens and names.
 */
public final class RandomBytes
{
	private RandomBytes()
	{
	}

	public static byte[] generate(int length)
	{
		// A length of 0 gives an empty array; a negative one throws.
		byte[] bytes = new byte[length];
		RequestContext.secureRandom().nextBytes(bytes);
		return bytes;
	}
}
