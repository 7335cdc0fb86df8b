package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>An administrator who holds a share of the key that protects the portal's file encryption
 * key, and the pool of the shares handed in at start.
 *
 * <p>The settings name the administrators and how many shares are needed:
 * {@code secsignidportal.required.shares} (0: the portal uses no shared key) and
 * {@code secsignidportal.approvedstarter.<n>} (n = 1, 2, ...), each "SecSign ID,public key" with
 * the administrator's RSA public key as Base64 of its X.509 encoding. Each administrator's share
 * is stored in the data directory encrypted with this key; the administrator decrypts it and hands
 * it in (66 bytes: the share's value and index, 33 bytes each).
 */
public class SecretShare
{
	public static final String REQUIRED_SHARES = "secsignidportal.required.shares";
	public static final String APPROVED_STARTER = "secsignidportal.approvedstarter.";

	/** The length of a share's value and of its index in a handed-in share. */
	private static final int PART_LENGTH = 33;
	/** The length of the joined secret (an AES key). */
	private static final int SECRET_LENGTH = 32;

	/** The shares handed in so far, by the administrator's SecSign ID (lower case). */
	private static final Map<String, SharePoint> POOL = new LinkedHashMap<>();

	private final int number;
	private final String name;
	private final RSAPublicKey publicKey;

	private SecretShare(int number, String name, RSAPublicKey publicKey)
	{
		this.number = number;
		this.name = name;
		this.publicKey = publicKey;
	}

	/**
	 * How many shares are needed to join the key (0: none is shared).
	 */
	public static int getRequiredShares()
	{
		return RequestContext.current().getConfiguration().getIntProperty(REQUIRED_SHARES, 0);
	}

	/**
	 * The administrators of the settings, in their order.
	 *
	 * @throws IllegalStateException if an administrator's setting is not "SecSign ID,public key"
	 */
	public static SecretShare[] getShares()
	{
		DefaultConfigValues config = RequestContext.current().getConfiguration();
		List<SecretShare> shares = new ArrayList<>();
		// Settings are read for n = 1, 2, ... until the first one that is missing, so a gap in the
		// numbering ends the list.
		for (int n = 1; config.getProperty(APPROVED_STARTER + n) != null; n++)
		{
			String value = config.getProperty(APPROVED_STARTER + n);
			int comma = value.indexOf(',');
			// A value below 1 rejects both a missing comma (-1) and an empty SecSign ID (comma at
			// 0).
			if (comma < 1)
			{
				throw new IllegalStateException("The setting " + APPROVED_STARTER + n + " is not 'SecSign ID,public key'.");
			}
			try
			{
				byte[] encoded = Base64.getDecoder().decode(value.substring(comma + 1).trim());
				RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
				shares.add(new SecretShare(n, value.substring(0, comma).trim(), key));
			}
			catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e)
			{
				throw new IllegalStateException("The setting " + APPROVED_STARTER + n + " holds no RSA public key: " + e.getMessage(), e);
			}
		}
		return shares.toArray(new SecretShare[0]);
	}

	/**
	 * Adds an administrator's decrypted share to the pool. Once enough shares are pooled, they are
	 * joined to the secret and the pool is emptied.
	 *
	 * @param secSignId the administrator's SecSign ID
	 * @param share the decrypted share (value and index)
	 * @param prime the prime of the split
	 * @return the secret, or null while shares are missing
	 * @throws ServiceException if the SecSign ID is no administrator's or the share is malformed
	 */
	public static byte[] pool(String secSignId, byte[] share, BigInteger prime) throws ServiceException
	{
		boolean approved = false;
		// A malformed administrator setting ends here with IllegalStateException, not
		// ServiceException.
		for (SecretShare s : getShares())
		{
			// Matching ignores case, which fits the lower-case key of the pool.
			approved |= s.getName().equalsIgnoreCase(secSignId);
		}
		if (!approved)
		{
			throw new ServiceException("The SecSign ID " + secSignId + " holds no share of the file encryption key.");
		}
		if (share == null || share.length != 2 * PART_LENGTH)
		{
			throw new ServiceException("A share has " + 2 * PART_LENGTH + " bytes.");
		}
		// A handed-in share holds the value first and the index second. new BigInteger(1, ...)
		// reads each part as an unsigned big-endian number.
		byte[] value = new byte[PART_LENGTH];
		byte[] index = new byte[PART_LENGTH];
		System.arraycopy(share, 0, value, 0, PART_LENGTH);
		System.arraycopy(share, PART_LENGTH, index, 0, PART_LENGTH);
		// The put, the size check and the clear must happen under one lock, or two shares arriving
		// together could both join or both wait.
		synchronized (POOL)
		{
			// Because the key is in lower case, a second hand-in by the same administrator
			// replaces the first one instead of counting twice.
			POOL.put(secSignId.toLowerCase(Locale.ROOT), new SharePoint(new BigInteger(1, index), new BigInteger(1, value)));
			// With 0 required shares, the first share handed in is joined at once.
			if (POOL.size() < getRequiredShares())
			{
				Log.info("Pooled the share of " + secSignId + "; " + (getRequiredShares() - POOL.size()) + " more are required.");
				return null;
			}
			// All pooled points are joined, which can be more than required. The pool is cleared
			// before joining, so a join that throws still leaves an empty pool for the next round.
			SharePoint[] points = POOL.values().toArray(new SharePoint[0]);
			POOL.clear();
			// toByteArray drops leading zero bytes, so the result is padded to SECRET_LENGTH.
			return ByteUtils.padLeft(join(points, prime).toByteArray(), SECRET_LENGTH);
		}
	}

	/**
	 * The answer to a start app while shares are missing: the number of shares still required.
	 */
	public static int getNotReadyCode()
	{
		synchronized (POOL)
		{
			// After a join the pool is empty, and this again returns the full required count.
			return getRequiredShares() - POOL.size();
		}
	}

	/**
	 * The secret: the value at 0 of the polynomial through the points (Lagrange interpolation).
	 */
	private static BigInteger join(SharePoint[] points, BigInteger prime)
	{
		BigInteger secret = BigInteger.ZERO;
		for (int j = 0; j < points.length; j++)
		{
			BigInteger numerator = BigInteger.ONE;
			BigInteger denominator = BigInteger.ONE;
			for (int m = 0; m < points.length; m++)
			{
				if (m != j)
				{
					// This builds the Lagrange basis at x = 0: the product of x_m over the product
					// of (x_m - x_j). For the points (1, y1) and (2, y2) the secret is y1*2/(2-1)
					// + y2*1/(1-2) = 2*y1 - y2.
					numerator = numerator.multiply(points[m].getIndex()).mod(prime);
					denominator = denominator.multiply(points[m].getIndex().subtract(points[j].getIndex())).mod(prime);
				}
			}
			// If two points share an index the denominator is 0 mod prime, and modInverse throws
			// ArithmeticException.
			BigInteger term = points[j].getValue().multiply(numerator).multiply(denominator.modInverse(prime));
			secret = secret.add(term).mod(prime);
		}
		return secret;
	}

	/**
	 * The administrator's SecSign ID.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The file in the data directory that holds the administrator's encrypted share.
	 */
	public String getFileName()
	{
		// number is the n of the setting, so renumbering the settings changes which file belongs
		// to which administrator.
		return "encryptedShare" + number + ".rsa";
	}

	public BigInteger getModulus()
	{
		return publicKey.getModulus();
	}

	public BigInteger getExponent()
	{
		return publicKey.getPublicExponent();
	}
}
