package welroren.secsignersigg;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>A binary value (a hash, secret or encoded response) compared by its bytes, so it serves as a
 * map key; an entity attribute of this type is stored as the bytes (see {@link BaseConfig}).
 */
public final class BinaryValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	public BinaryValue(byte[] bytes)
	{
		// The array is stored as given, not copied. It must not be changed while the value is used
		// as a map key, or equals and hashCode change.
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	@Override
	public boolean equals(Object other)
	{
		// Arrays.equals treats two null arrays as equal.
		return other instanceof BinaryValue && Arrays.equals(bytes, ((BinaryValue) other).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
