package welroren.secsignersigg;

/**
 * <p>The identifier of an algorithm (its OID), e.g. the hash algorithm of an OCSP certificate ID.
 */
public class AlgorithmId
{
	private final Oid oid;

	public AlgorithmId(Oid oid)
	{
		this.oid = oid;
	}

	public Oid getOid()
	{
		return oid;
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException if the instance was built with a null Oid.
		return oid.toString();
	}
}
