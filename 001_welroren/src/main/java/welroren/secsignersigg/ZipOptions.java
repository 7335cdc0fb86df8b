package welroren.secsignersigg;

/**
 * <p>What a portfolio's download holds: its documents, their signatures, the verification report
 * and the workflow protocol; and whether signed documents may be handed out.
 */
public class ZipOptions
{
	private boolean documents;
	private boolean signatures;
	private boolean report;
	private boolean protocol;
	private boolean signedAllowed;

	public boolean isDocuments()
	{
		return documents;
	}

	public void setDocuments(boolean documents)
	{
		this.documents = documents;
	}

	public boolean isSignatures()
	{
		return signatures;
	}

	public void setSignatures(boolean signatures)
	{
		this.signatures = signatures;
	}

	public boolean isReport()
	{
		return report;
	}

	public void setReport(boolean report)
	{
		this.report = report;
	}

	public boolean isProtocol()
	{
		return protocol;
	}

	public void setProtocol(boolean protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSignedAllowed()
	{
		return signedAllowed;
	}

	public void setSignedAllowed(boolean signedAllowed)
	{
		this.signedAllowed = signedAllowed;
	}

	/**
	 * Whether any part is selected.
	 */
	public boolean hasSelection()
	{
		return documents || signatures || report || protocol;
	}
}
