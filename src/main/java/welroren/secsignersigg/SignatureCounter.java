package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>Counts the signatures a TIFF image carries in itself: the signers of each CMS signature held
 * by a tag of its image directories (a tag of bytes or undefined data).
 */
public class SignatureCounter
{
	/** Tag types whose values are plain bytes: BYTE and UNDEFINED. */
	private static final int BYTE = 1;
	private static final int UNDEFINED = 7;

	private final byte[] tiff;

	public SignatureCounter(byte[] tiff)
	{
		this.tiff = tiff;
	}

	/**
	 * The number of signers of the signatures in the image; 0 for an image without any (or no
	 * TIFF).
	 */
	public int count()
	{
		if (ImageTypeDetector.detect(tiff) != ImageTypeDetector.TIFF)
		{
			return 0;
		}
		// The first byte decides the byte order: 'I' means little-endian, anything else
		// big-endian.
		ByteBuffer in = ByteBuffer.wrap(tiff).order(tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int count = 0;
		// The offset of the first image directory sits at byte 4 and is read unsigned.
		long directory = in.getInt(4) & 0xffffffffL;
		int directories = 0;
		// The loop stops at a zero offset, at an offset past the end, or after 1000 directories.
		// The limit ends directory chains that loop back on themselves.
		while (directory != 0 && directory + 2 <= tiff.length && directories++ < 1000)
		{
			int entries = in.getShort((int) directory) & 0xffff;
			for (int i = 0; i < entries; i++)
			{
				// Entries are 12 bytes each and follow the 2-byte count. A directory at offset 8
				// has entry 1 at 8 + 2 + 12 = 22.
				int entry = (int) directory + 2 + 12 * i;
				if (entry + 12 > tiff.length)
				{
					return count;
				}
				int type = in.getShort(entry + 2) & 0xffff;
				long length = in.getInt(entry + 4) & 0xffffffffL;
				// A value of 4 bytes or fewer is stored inline in the offset field, so only longer
				// values can hold a signature.
				if ((type == BYTE || type == UNDEFINED) && length > 4)
				{
					long offset = in.getInt(entry + 8) & 0xffffffffL;
					// 0x30 is the DER SEQUENCE tag that a CMS ContentInfo starts with.
					if (offset + length <= tiff.length && tiff[(int) offset] == 0x30)
					{
						count += signers(java.util.Arrays.copyOfRange(tiff, (int) offset, (int) (offset + length)));
					}
				}
			}
			int next = (int) directory + 2 + 12 * entries;
			// The offset of the next directory follows the last entry. If it does not fit in the
			// file, the walk ends.
			directory = next + 4 <= tiff.length ? in.getInt(next) & 0xffffffffL : 0;
		}
		return count;
	}

	private static int signers(byte[] value)
	{
		try
		{
			return SignedDataParser.parse(value, null, false).getSignerCount();
		}
		catch (ConfigException e)
		{
			// the tag holds other data than a signature
			return 0;
		}
	}
}
