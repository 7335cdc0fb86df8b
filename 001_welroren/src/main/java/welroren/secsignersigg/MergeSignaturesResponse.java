package welroren.secsignersigg;

/**
 * <p>The answer to a {@link MergeSignaturesRequest}: its status (0 OK), the merged signature and
 * the hash it is archived under.
 */
public class MergeSignaturesResponse
{
	private int statusCode;
	private String statusMsg;
	private byte[] archiveHash;
	private byte[] signature;

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg)
	{
		this.statusMsg = statusMsg;
	}

	/** Sets the hash of the merged signature. */
	public void a(byte[] archiveHash)
	{
		this.archiveHash = archiveHash;
	}

	/** Sets the merged signature. */
	public void b(byte[] signature)
	{
		this.signature = signature;
	}
}
