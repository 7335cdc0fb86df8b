package welroren.secsignersigg;

import java.io.ByteArrayInputStream;

/**
 * <p>A source of bytes held in memory, read as a stream.
 */
public class ByteArraySource extends ByteArrayInputStream
{
	public ByteArraySource(byte[] data)
	{
		super(data);
	}

	/**
	 * Closing releases nothing held outside; the bytes left are not read any more.
	 */
	@Override
	public void close()
	{
		// Moving pos to the end makes later reads return -1 and available() return 0.
		pos = count;
	}
}
