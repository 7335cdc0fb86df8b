package welroren.secsignersigg;

/**
 * <p>Makes the digest of a digest algorithm named by its OID.
 */
public final class DigestFactory
{
	private DigestFactory()
	{
	}

	/**
	 * @throws UnknownDigestException if the OID names no digest algorithm the JDK implements
	 */
	public static DataTap create(Oid algorithm) throws UnknownDigestException
	{
		try
		{
			return new Digest(algorithm.toString());
		}
		catch (IllegalArgumentException e)
		{
			throw new UnknownDigestException("No digest algorithm " + algorithm, e);
		}
	}
}
