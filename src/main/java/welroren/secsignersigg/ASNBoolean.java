package welroren.secsignersigg;

/**
 * <p>An ASN.1 BOOLEAN. Decoded booleans are {@link AsnBoolean}s, which are ASNBooleans too.
 */
public class ASNBoolean extends DerObject
{
	private final boolean value;

	public ASNBoolean(boolean value)
	{
		this.value = value;
	}

	public static ASNBoolean valueOf(boolean value)
	{
		// A new object on every call, with no cache, so compare values with getValue, not ==.
		return new ASNBoolean(value);
	}

	public boolean getValue()
	{
		return value;
	}

	@Override
	int derClass()
	{
		return 0;
	}

	@Override
	int derTag()
	{
		return 1;
	}

	@Override
	byte[] contents()
	{
		// DER allows only 0xFF for TRUE and 0x00 for FALSE, as one content octet.
		return new byte[] { (byte) (value ? 0xFF : 0) };
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
