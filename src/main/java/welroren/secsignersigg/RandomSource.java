package welroren.secsignersigg;

import java.security.SecureRandom;

/**
 * <p>A source of random bytes over a secure random number generator, for nonces, states and
 * verifiers of the client's requests.
 */
public class RandomSource
{
	private final SecureRandom random;

	/**
	 * Draws a first block from the generator, so that a generator that cannot deliver (no
	 * entropy, a failing provider) is found here and not at the first request.
	 *
	 * @throws ConfigException if there is no generator or it fails
	 */
	public RandomSource(SecureRandom random) throws ConfigException
	{
		if (random == null)
		{
			throw new ConfigException("No random number generator given.");
		}
		try
		{
			// The 16 bytes are thrown away; only whether the draw fails matters.
			random.nextBytes(new byte[16]);
		}
		catch (RuntimeException e)
		{
			throw new ConfigException("The random number generator " + random.getAlgorithm() + " fails: " + e.getMessage(), e);
		}
		// Assigned only once the test draw has succeeded.
		this.random = random;
	}

	/**
	 * @return length fresh random bytes
	 */
	public byte[] nextBytes(int length)
	{
		// A length of 0 gives an empty array; a negative one throws a NegativeArraySizeException.
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * @return the generator, for the TLS contexts of the client's connections
	 */
	SecureRandom getRandom()
	{
		// The same generator object is handed out, not a new one.
		return random;
	}
}
