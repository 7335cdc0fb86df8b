package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>A message digest (SHA-256 unless another algorithm is named) that is fed bytes and then
 * finished. The finished hash stays readable (getHash) until the digest is reset or fed again,
 * which starts a new hash.
 */
public class Digest implements DataTap
{
	/** The algorithm of the digests of this project. */
	public static final String DEFAULT_ALGORITHM = "SHA-256";

	private final MessageDigest messageDigest;
	private byte[] hash;

	public Digest()
	{
		this(DEFAULT_ALGORITHM);
	}

	/**
	 * @throws IllegalArgumentException for an algorithm the JDK does not know
	 */
	public Digest(String algorithm)
	{
		try
		{
			this.messageDigest = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
		}
	}

	@Override
	public void accept(byte[] buf, int off, int len)
	{
		hash = null;
		messageDigest.update(buf, off, len);
	}

	/**
	 * Feeds the whole stream; the stream is not closed.
	 */
	public void update(InputStream in) throws IOException
	{
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
		{
			accept(buffer, 0, n);
		}
	}

	/**
	 * Finishes the hash of the bytes fed since the last reset or finish, and returns it.
	 */
	public byte[] finish()
	{
		hash = messageDigest.digest();
		return hash.clone();
	}

	@Override
	public byte[] digest()
	{
		return finish();
	}

	/**
	 * The finished hash; finishes it first if bytes were fed since.
	 */
	public byte[] getHash()
	{
		return hash == null ? finish() : hash.clone();
	}


	/**
	 * Drops the bytes fed and the finished hash.
	 */
	public void reset()
	{
		messageDigest.reset();
		hash = null;
	}

	@Override
	public String getAlgorithm()
	{
		return messageDigest.getAlgorithm();
	}
}
