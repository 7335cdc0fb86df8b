package welroren.secsignersigg;

/**
 * <p>Numbers in byte arrays (big-endian).
 */
public final class ByteUtils
{
	private ByteUtils()
	{
	}

	/**
	 * The 4 bytes at the offset as a big-endian int.
	 */
	public static int readInt(byte[] bytes, int offset)
	{
		// Masking each byte with 0xff stops sign extension; e.g. bytes 00 00 01 FF give 511.
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
	}

	/**
	 * The unsigned big-endian number in exactly length bytes: zeros put in front, or leading zero
	 * bytes (such as BigInteger's sign byte) taken away.
	 *
	 * @throws IllegalArgumentException if the number does not fit in length bytes
	 */
	public static byte[] padLeft(byte[] bytes, int length)
	{
		int start = 0;
		// Leading zeros are dropped only while the number is still too long, e.g. {00, 80, 01}
		// with length 2 gives {80, 01}.
		while (bytes.length - start > length && bytes[start] == 0)
		{
			start++;
		}
		int n = bytes.length - start;
		if (n > length)
		{
			throw new IllegalArgumentException("A number of " + n + " bytes does not fit in " + length + " bytes.");
		}
		byte[] out = new byte[length];
		// Right-aligned, e.g. {01, 02} with length 4 gives {00, 00, 01, 02}.
		System.arraycopy(bytes, start, out, length - n, n);
		return out;
	}
}
