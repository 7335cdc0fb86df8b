package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * <p>A secret split by {@link ShamirScheme}: the shares and the prime of the field they are
 * computed in (needed with the shares to join them again).
 */
public class ShamirSplit
{
	private final SharePoint[] sharePoints;
	private final BigInteger prime;

	/**
	 * The array is kept as given, so later changes by the caller show through.
	 */
	public ShamirSplit(SharePoint[] sharePoints, BigInteger prime)
	{
		this.sharePoints = sharePoints;
		this.prime = prime;
	}

	public SharePoint[] getSharePoints()
	{
		// Returns the internal array itself, not a copy.
		return sharePoints;
	}

	public BigInteger getPrime()
	{
		return prime;
	}
}
