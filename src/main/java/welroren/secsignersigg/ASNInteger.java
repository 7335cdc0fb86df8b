/*
 * An ASN.1 INTEGER that wraps a BigInteger and encodes it under universal class and tag 2.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * <p>An ASN.1 INTEGER.
 */
public class ASNInteger extends DerObject
{
	private final BigInteger value;

	public ASNInteger(BigInteger value)
	{
		this.value = value;
	}

	public BigInteger getValue()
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
		return 2;
	}

	@Override
	byte[] contents()
	{
		// The shortest big-endian two's-complement form, as DER requires: 255 gives 00 FF, and -1
		// gives FF.
		return value.toByteArray();
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
