package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * <p>Shamir's secret sharing: a secret is split into n shares of which any k join to it again,
 * while fewer tell nothing about it. The secret is the constant term of a random polynomial of
 * degree k-1 over the field of a random prime larger than the secret; share i is the point
 * (i, polynomial(i)).
 */
public final class ShamirScheme
{
	/**
	 * Static methods only; no instances.
	 */
	private ShamirScheme()
	{
	}

	/**
	 * Splits the secret (an unsigned big-endian number) into n shares, k of which are needed.
	 *
	 * @throws IllegalArgumentException if k is below 1 or above n
	 */
	public static ShamirSplit split(byte[] secret, int n, int k, SecureRandom random)
	{
		// k equal to n is allowed, and then all shares are needed. An n below 1 always fails,
		// since k is at least 1.
		if (k < 1 || k > n)
		{
			throw new IllegalArgumentException("Cannot split a secret into " + n + " shares of which " + k + " are required.");
		}
		BigInteger value = new BigInteger(1, secret);
		// One bit more than the secret, so the prime is above any secret of that length. Example:
		// 16 bytes gives a 129-bit prime, at least 2^128. An empty secret asks for 1 bit, and
		// probablePrime throws ArithmeticException.
		BigInteger prime = BigInteger.probablePrime(secret.length * 8 + 1, random);
		BigInteger[] coefficients = new BigInteger[k];
		coefficients[0] = value;
		for (int i = 1; i < k; i++)
		{
			BigInteger c;
			do
			{
				// Redrawn until the coefficient is nonzero and below the prime, so it is uniform
				// over 1 to prime-1.
				c = new BigInteger(prime.bitLength(), random);
			}
			while (c.signum() == 0 || c.compareTo(prime) >= 0);
			coefficients[i] = c;
		}
		SharePoint[] points = new SharePoint[n];
		// x starts at 1 because the point at 0 is the secret itself.
		for (int x = 1; x <= n; x++)
		{
			BigInteger index = BigInteger.valueOf(x);
			BigInteger y = BigInteger.ZERO;
			// Horner's rule from the highest coefficient. Example: k=2 with coefficients s, a
			// gives y = (a*x + s) mod prime.
			for (int i = k - 1; i >= 0; i--)
			{
				y = y.multiply(index).add(coefficients[i]).mod(prime);
			}
			points[x - 1] = new SharePoint(index, y);
		}
		return new ShamirSplit(points, prime);
	}
}
