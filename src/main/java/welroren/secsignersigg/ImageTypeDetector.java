package welroren.secsignersigg;

/**
 * <p>Tells the type of an image by its first bytes.
 */
public final class ImageTypeDetector
{
	public static final int TIFF = 0;

	public static final int JPEG = 1;

	public static final int GIF = 2;

	public static final int PNG = 3;

	/** Not an image of a known type. */
	public static final int UNKNOWN = -1;

	private ImageTypeDetector()
	{
	}

	private static boolean startsWith(byte[] data, int... prefix)
	{
		// Data shorter than the prefix never matches. Null data throws.
		if (data.length < prefix.length)
		{
			return false;
		}
		for (int i = 0; i < prefix.length; i++)
		{
			// & 0xff turns the signed byte into 0..255 so it can match values such as 0xFF.
			if ((data[i] & 0xff) != prefix[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return {@link #TIFF}, {@link #JPEG}, {@link #GIF}, {@link #PNG} or {@link #UNKNOWN}
	 */
	public static int detect(byte[] data)
	{
		// Byte order mark (II or MM), then 42 as a two-byte number in that order.
		if (startsWith(data, 'I', 'I', 42, 0) || startsWith(data, 'M', 'M', 0, 42))
		{
			return TIFF;
		}
		if (startsWith(data, 0xFF, 0xD8, 0xFF))
		{
			return JPEG;
		}
		if (startsWith(data, 'G', 'I', 'F', '8'))
		{
			return GIF;
		}
		if (startsWith(data, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A))
		{
			return PNG;
		}
		return UNKNOWN;
	}
}
