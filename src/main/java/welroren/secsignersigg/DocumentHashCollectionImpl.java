package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

import welroren.secpki.bo.DocumentHashCollection;

/**
 * <p>The hashes of a document, each under its digest algorithm: an algorithm given by its name
 * (e.g. SHA-256) or its OID is the same algorithm.
 */
public class DocumentHashCollectionImpl implements DocumentHashCollection, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, byte[]> hashes = new LinkedHashMap<>();

	/**
	 * The OID of the algorithm (given by name or OID); the text given for an algorithm not known.
	 */
	private static String key(String algorithm)
	{
		for (HashInfo.Algorithm known : HashInfo.Algorithm.values())
		{
			if (known.getOidString().equals(algorithm))
			{
				return algorithm;
			}
		}
		try
		{
			return HashInfo.Algorithm.of(algorithm).getOidString();
		}
		catch (IllegalArgumentException e)
		{
			return algorithm;
		}
	}

	@Override
	public void add(String algorithm, byte[] hash)
	{
		hashes.put(key(algorithm), hash.clone());
	}

	@Override
	public byte[] getHash(String algorithm)
	{
		byte[] hash = null == algorithm ? null : hashes.get(key(algorithm));
		return null == hash ? null : hash.clone();
	}
}
