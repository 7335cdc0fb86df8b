package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * <p>An ASN.1 UTF8String. A null string is written as the empty string.
 */
public class ASNUTF8String extends DerObject
{
	private final String value;

	public ASNUTF8String(String value)
	{
		// Null is kept as "", so contents() and toString() never see null.
		this.value = value != null ? value : "";
	}

	@Override
	int derClass()
	{
		return 0;
	}

	@Override
	int derTag()
	{
		// Universal tag 12 is UTF8String.
		return 12;
	}

	@Override
	byte[] contents()
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The string itself.
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
