package welroren.secsignersigg;

import java.util.Random;

/**
 * <p>Base of random sources whose numbers come from a secure generator outside this process (such
 * as an HSM): a subclass supplies {@link #next(int)} and {@link #nextBytes(byte[])};
 * the seed of {@link Random} is not used, as the outside generator seeds itself.
 *
 * <p>It extends {@link Random}, not {@link java.security.SecureRandom}, whose next(int) cannot be
 * overridden.
 */
public abstract class SecureRandomBase extends Random
{
	private static final long serialVersionUID = 1L;

	/**
	 * nextInt, nextLong, nextBoolean and the other methods of Random all draw through next(int),
	 * so all of them come from the outside generator.
	 */
	@Override
	protected abstract int next(int numBits);

	@Override
	public abstract void nextBytes(byte[] bytes);
}
