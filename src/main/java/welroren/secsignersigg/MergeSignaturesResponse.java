package welroren.secsignersigg;

/**
 * <p>The answer to a {@link MergeSignaturesRequest}: its status (0 OK), the merged signature and
 * the hash it is archived under.
 */
public class MergeSignaturesResponse extends StatusResponse
{
	private byte[] archiveHash;
	private byte[] signature;

	/** Sets the hash of the merged signature. */
	public void a(byte[] archiveHash)
	{
		// Both setters keep the arrays as given; nothing here copies them.
		this.archiveHash = archiveHash;
	}

	/** Sets the merged signature. */
	public void b(byte[] signature)
	{
		this.signature = signature;
	}
}
