package welroren.secsignersigg;

/**
 * <p>Checks on images uploaded as Base64 text (their bytes once decoded).
 */
public final class Base64Encoder
{
	/** Image types as the callers number them: 1 JPEG, 3 PNG (GIF is checked by {@link StringUtils#isGif}). */
	private static final int JPEG = 1;
	private static final int PNG = 3;

	private Base64Encoder()
	{
	}

	/**
	 * Whether the bytes are an image of one of the types (1 JPEG, 3 PNG), by its signature.
	 */
	public static boolean a(byte[] data, int... types)
	{
		// With no types given, nothing matches and the result is false.
		for (int type : types)
		{
			// && binds tighter than ||, so each type is checked only against its own signature; an
			// unknown type code matches nothing.
			if (type == JPEG && startsWith(data, 0xff, 0xd8, 0xff) || type == PNG && startsWith(data, 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean startsWith(byte[] data, int... signature)
	{
		if (null == data || data.length < signature.length)
		{
			return false;
		}
		for (int i = 0; i < signature.length; i++)
		{
			// Java bytes are signed: without the mask 0xff reads as -1 and never equals the
			// signature value.
			if ((data[i] & 0xff) != signature[i])
			{
				return false;
			}
		}
		return true;
	}
}
