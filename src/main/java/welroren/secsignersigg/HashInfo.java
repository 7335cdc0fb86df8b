package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>The algorithm of a document hash: its JCA name and its object identifier.
 */
public class HashInfo
{
	/**
	 * A hash algorithm with its object identifier.
	 */
	public enum Algorithm
	{
		/**
		 * getName returns the JCA name; getDigest uses the OID.
		 */
		SHA1("SHA-1", "1.3.14.3.2.26"),
		SHA224("SHA-224", "2.16.840.1.101.3.4.2.4"),
		SHA256("SHA-256", "2.16.840.1.101.3.4.2.1"),
		SHA384("SHA-384", "2.16.840.1.101.3.4.2.2"),
		SHA512("SHA-512", "2.16.840.1.101.3.4.2.3");

		private final String name;
		private final String oid;

		Algorithm(String name, String oid)
		{
			this.name = name;
			this.oid = oid;
		}

		public String getName()
		{
			return name;
		}

		public String getOidString()
		{
			return oid;
		}

		/**
		 * The algorithm of a JCA name ("SHA-256", "SHA256", any case).
		 *
		 * @throws IllegalArgumentException for an algorithm not listed
		 */
		public static Algorithm of(String name)
		{
			// Matched against the constant names, not the JCA names. Locale.ROOT keeps the
			// uppercasing independent of the default locale; e.g. "sha-256" gives SHA256.
			String plain = name.replace("-", "").toUpperCase(Locale.ROOT);
			for (Algorithm algorithm : values())
			{
				if (algorithm.name().equals(plain))
				{
					return algorithm;
				}
			}
			throw new IllegalArgumentException("Unknown hash algorithm " + name);
		}
	}

	private final Algorithm algorithm;

	public HashInfo(Algorithm algorithm)
	{
		this.algorithm = algorithm;
	}

	public Algorithm getAlgorithm()
	{
		return algorithm;
	}

	public String getName()
	{
		return algorithm.getName();
	}

	/**
	 * The algorithm as a digest algorithm named by its OID.
	 */
	public DigestAlgorithm getDigest()
	{
		return new DigestAlgorithm(new org.bouncycastle.asn1.ASN1ObjectIdentifier(algorithm.getOidString()));
	}
}
