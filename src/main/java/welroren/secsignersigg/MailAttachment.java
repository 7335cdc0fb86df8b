package welroren.secsignersigg;

/**
 * <p>A file sent with a mail: its MIME type, content and file name; an inline one is shown by the
 * mail's HTML through its Content-ID ("cid:").
 */
public class MailAttachment
{
	private final String mimeType;

	private final byte[] data;

	private String fileName;

	/**
	 * Only used for inline attachments, which the HTML refers to as "cid:" followed by the id.
	 */
	private String contentId;

	private boolean inline;

	public MailAttachment(String mimeType, byte[] data)
	{
		this.mimeType = mimeType;
		// The array is kept as given, not copied, so the caller's later changes show through
		// getData.
		this.data = data;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public byte[] getData()
	{
		return data;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * The Content-ID, "&lt;id&gt;".
	 */
	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public boolean isInline()
	{
		return inline;
	}

	public void setInline(boolean inline)
	{
		this.inline = inline;
	}
}
