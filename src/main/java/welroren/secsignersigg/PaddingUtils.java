package welroren.secsignersigg;

import java.security.SecureRandom;

/**
 * <p>Block padding of data that is encrypted with a raw RSA public key (PKCS#1 v1.5).
 */
public final class PaddingUtils
{
	/** The least number of padding bytes PKCS#1 asks for. */
	private static final int MIN_PADDING = 8;

	private PaddingUtils()
	{
	}

	/**
	 * Pads the data to a block of the given length: 0x00, the block type, the padding string and
	 * 0x00 before the data. Block type 2 (encryption) pads with random non-zero bytes, type 1
	 * (signature) with 0xFF, type 0 with zeros.
	 *
	 * @throws IllegalArgumentException if the data does not fit in the block with its padding, or
	 *         the block type is not 0, 1 or 2
	 */
	public static byte[] pad(byte[] data, int blockLength, byte blockType)
	{
		// Room left after the leading 0x00, the type byte and the 0x00 separator. Example: a
		// 128-byte block with 20 bytes of data leaves 105 padding bytes. Data longer than the
		// block gives a negative value and is refused here.
		int paddingLength = blockLength - 3 - data.length;
		if (paddingLength < MIN_PADDING)
		{
			throw new IllegalArgumentException("The data of " + data.length + " bytes does not fit in a padded block of " + blockLength + " bytes.");
		}
		if (blockType < 0 || blockType > 2)
		{
			throw new IllegalArgumentException("Unknown padding block type " + blockType);
		}
		byte[] block = new byte[blockLength];
		block[1] = blockType;
		SecureRandom random = RequestContext.secureRandom();
		// Padding fills indices 2 to 1 + paddingLength. Type 0 writes nothing, so its padding
		// stays zero.
		for (int i = 2; i < 2 + paddingLength; i++)
		{
			if (blockType == 1)
			{
				block[i] = (byte) 0xff;
			}
			else if (blockType == 2)
			{
				byte b;
				// Zero is drawn again, so the first zero after the type byte is always the
				// separator.
				do
				{
					b = (byte) random.nextInt(256);
				}
				while (b == 0);
				block[i] = b;
			}
		}
		// The data goes at the very end, which leaves exactly one zero byte before it as the
		// separator.
		System.arraycopy(data, 0, block, blockLength - data.length, data.length);
		return block;
	}
}
