package welroren.secsignersigg;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * <p>A byte buffer whose backing array is handed out as it is ({@link #bytes()}), valid up to
 * {@link #size()}; it grows in fixed steps. Closing wipes it, as it may hold secrets.
 */
public class LimitedBuffer extends OutputStream
{
	private byte[] buf;
	private int count;
	private final int step;

	public LimitedBuffer(int initialSize, int step)
	{
		this.buf = new byte[initialSize];
		this.step = Math.max(1, step);
	}

	@Override
	public void write(int b)
	{
		if (count == buf.length)
		{
			// Linear growth: from an empty buffer with step 1024, writing 10,000 bytes copies the
			// array 10 times.
			buf = Arrays.copyOf(buf, buf.length + step);
		}
		buf[count++] = (byte) b;
	}

	public int size()
	{
		return count;
	}

	/**
	 * The backing array; only its first {@link #size()} bytes are data.
	 */
	public byte[] bytes()
	{
		return buf;
	}

	@Override
	public void close()
	{
		// Zeroes the whole array, past size() as well; count restarts at 0, so later writes begin
		// at the start.
		Arrays.fill(buf, (byte) 0);
		count = 0;
	}
}
