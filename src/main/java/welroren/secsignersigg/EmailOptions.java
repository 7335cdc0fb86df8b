package welroren.secsignersigg;

/**
 * <p>How a mail is sent: its language, and for a workflow's mail what the workflow's settings
 * add to it (the names of the signers before and after, the signed documents attached or the link
 * to download them).
 */
public class EmailOptions
{
	private final String language;

	/**
	 * All flags start false and the counts at zero. EmailSenderBuilder sets only the signer names,
	 * the attach setting and the download link, and only for a workflow's mail.
	 */
	private boolean showSignerNames;

	private boolean attachDocuments;

	/**
	 * Unlike attachDocuments, which is the setting's request, this says whether the files really
	 * went with the mail.
	 */
	private boolean attachmentAttached;

	/**
	 * The size in megabytes, not bytes.
	 */
	private long attachmentSizeMb;

	private int omittedAttachmentCount;

	private boolean downloadLinkEnabled;

	/**
	 * @param language the language tag of the mail, e.g. "de"
	 */
	public EmailOptions(String language)
	{
		this.language = language;
	}

	public String getLanguage()
	{
		return language;
	}

	public boolean isShowSignerNames()
	{
		return showSignerNames;
	}

	public void setShowSignerNames(boolean showSignerNames)
	{
		this.showSignerNames = showSignerNames;
	}

	/**
	 * Whether the signed documents are to be attached at the end of the workflow.
	 */
	public boolean isAttachDocuments()
	{
		return attachDocuments;
	}

	public void setAttachDocuments(boolean attachDocuments)
	{
		this.attachDocuments = attachDocuments;
	}

	/**
	 * Whether the documents are attached (they were not too large).
	 */
	public boolean isAttachmentAttached()
	{
		return attachmentAttached;
	}

	public void setAttachmentAttached(boolean attachmentAttached)
	{
		this.attachmentAttached = attachmentAttached;
	}

	public long getAttachmentSizeMb()
	{
		return attachmentSizeMb;
	}

	public void setAttachmentSizeMb(long attachmentSizeMb)
	{
		this.attachmentSizeMb = attachmentSizeMb;
	}

	/**
	 * The number of documents not attached.
	 */
	public int getOmittedAttachmentCount()
	{
		return omittedAttachmentCount;
	}

	public void setOmittedAttachmentCount(int omittedAttachmentCount)
	{
		this.omittedAttachmentCount = omittedAttachmentCount;
	}

	public boolean isDownloadLinkEnabled()
	{
		return downloadLinkEnabled;
	}

	public void setDownloadLinkEnabled(boolean downloadLinkEnabled)
	{
		this.downloadLinkEnabled = downloadLinkEnabled;
	}
}
