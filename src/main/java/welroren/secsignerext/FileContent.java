package welroren.secsignerext;

/**
 * <p>Loaded content (the body of an HTTP response or a read resource) with its content type and
 * charset as given by its source (each null if not known).
 */
public class FileContent
{
	private final byte[] content;
	private final String contentType;
	private final String charset;

	public FileContent(byte[] content, String contentType, String charset)
	{
		// The array is stored as given and getContent returns that same array, so a change to it
		// by one holder is seen by all.
		this.content = content;
		this.contentType = contentType;
		this.charset = charset;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getCharset()
	{
		return charset;
	}
}
