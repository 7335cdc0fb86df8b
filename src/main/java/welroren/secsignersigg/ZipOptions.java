package welroren.secsignersigg;

/**
 * <p>What a portfolio's download holds: its documents, their signatures, the verification report
 * and the workflow protocol; whether signed documents may be handed out, whether the download is
 * encrypted and whether characters unsafe in file names are replaced in its entries' names.
 */
public class ZipOptions
{
	private boolean documents;
	private boolean signatures;
	private boolean report;
	private boolean protocol;
	private boolean signedAllowed;
	private boolean encrypt;
	/**
	 * All flags start false, so a new instance has no selection, hands out no signed documents and
	 * is not encrypted.
	 */
	private boolean replaceUnsafeFilenameChars;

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

	public boolean isEncrypt()
	{
		return encrypt;
	}

	public void setEncrypt(boolean encrypt)
	{
		this.encrypt = encrypt;
	}

	public boolean isReplaceUnsafeFilenameChars()
	{
		return replaceUnsafeFilenameChars;
	}

	public void setReplaceUnsafeFilenameChars(boolean replaceUnsafeFilenameChars)
	{
		this.replaceUnsafeFilenameChars = replaceUnsafeFilenameChars;
	}
}
