package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * <p>One share of a secret split by {@link ShamirScheme}: the point (index, value) of the
 * splitting polynomial.
 */
public class SharePoint
{
	private final BigInteger index;
	private final BigInteger value;

	/**
	 * From ShamirScheme, the index runs from 1 to n and the value is taken modulo the split's
	 * prime.
	 */
	public SharePoint(BigInteger index, BigInteger value)
	{
		this.index = index;
		this.value = value;
	}

	public BigInteger getIndex()
	{
		return index;
	}

	public BigInteger getValue()
	{
		return value;
	}
}
