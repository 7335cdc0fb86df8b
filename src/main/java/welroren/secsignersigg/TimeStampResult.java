package welroren.secsignersigg;

/**
 * <p>The answer of the hash tree archive to a {@link TimeStampRequest}: status 0 and the evidence
 * records of the hash, else the status and why there are none.
 */
public class TimeStampResult
{
	private final int statusCode;
	private final String statusMsg;
	private final byte[][] evidenceRecords;
	private final byte[] hash;

	TimeStampResult(int statusCode, String statusMsg, byte[][] evidenceRecords, byte[] hash)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
		this.evidenceRecords = evidenceRecords;
		// The arrays are kept as given, and a() and b() return them without copying.
		this.hash = hash;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	/** The evidence records (DER), or null. */
	public byte[][] a()
	{
		return evidenceRecords;
	}

	/** The hash they prove. */
	public byte[] b()
	{
		return hash;
	}
}
